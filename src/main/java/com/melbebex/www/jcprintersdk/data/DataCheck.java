package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Checks and parses the printer's Bluetooth replies. A reply frame is head(2) | cmd | len |
 * payload | xor | AA AA with xor = cmd ^ len ^ payload; the printer's Wi-Fi replies have the same
 * shape under the head 57 46, so the frame search here serves DataCheckWiFi too. The payload
 * layouts read here are the SDK's own (see each method).
 */
public class DataCheck {

    /** Polls of 10 ms to wait for a reply, so 50 gives 0.5 s, as in DataSendWiFi. */
    static final int TIME_OUT = 50;

    /**
     * Whether pattern occurs in src.
     */
    public static boolean isContainData(byte[] src, byte[] pattern) {
        return DataCheckWithCommand.Companion.isContainData(src, pattern);
    }

    /**
     * Whether src holds head followed by the rest of a frame of frameLength bytes, i.e. with the
     * tail AA AA at its end.
     */
    public static boolean isContainDataHead(byte[] src, byte[] head, int frameLength) {
        // A frame needs at least the head plus the AA AA tail. Shorter lengths and empty heads
        // never match.
        if (src == null || head == null || head.length == 0 || frameLength < head.length + 2) {
            return false;
        }
        // Only the head and the two tail bytes are tested, not the length byte or the XOR. With
        // frameLength 9, src[i+7] and src[i+8] must both be AA.
        for (int i = 0; i + frameLength <= src.length; i++) {
            if (startsWith(src, i, head) && src[i + frameLength - 2] == (byte) 0xAA && src[i + frameLength - 1] == (byte) 0xAA) {
                return true;
            }
        }
        return false;
    }

    /**
     * The payload of the first whole frame in src that starts with head, or null.
     */
    public static byte[] parseContainHeadData(byte[] src, byte[] head) {
        int index = indexOfFrame(src, head, 0);
        // payloadAt relies on indexOfFrame having checked the length byte, so the copy stays
        // inside src.
        return index < 0 ? null : payloadAt(src, index);
    }

    /**
     * The serial number from its payload: hex digits of the bytes when hex is set (older
     * firmware), else the ASCII text.
     */
    public static String checkPrinterSn(byte[] data, boolean hex) {
        // trim() drops spaces and control bytes at both ends of the ASCII form.
        return hex ? ByteUtil.toHex(data) : new String(data, StandardCharsets.US_ASCII).trim();
    }

    /**
     * The information block (head 4E): hardware major, minor, software major, minor, then flags
     * (bit 0 RFID supported, bit 1 RFID writable).
     *
     * @param checkBattery also take a battery frame riding in the reply
     */
    public static PrinterInfo checkPrinterInformation(byte[] data, boolean checkBattery) {
        if (checkBattery) {
            // Runs before the info parse, so the battery level is taken even when the info frame
            // is missing.
            DataProcess.updateElectricity(data, CommandConstants.ELECTRICITY_HEAD);
        }
        PrinterInfo info = new PrinterInfo();
        byte[] payload = parseContainHeadData(data, CommandConstants.PRINTER_INFORMATION_HEAD);
        // Four version bytes plus the flag byte are needed. A shorter or missing block leaves the
        // defaults: versions "-1" and status -1.
        if (payload == null || payload.length < 5) {
            return info;
        }
        info.setPrinterHardwareVersion(version(payload, 0));
        info.setPrinterSoftwareVersion(version(payload, 2));
        info.setSupportRfid((payload[4] & 1) != 0);
        info.setPrinterSupportrWriteRfid((payload[4] & 2) != 0);
        info.setIsSupportGetPrinterInfo(0);
        return info;
    }

    /**
     * RFID read counts (head 64): state, then total and successful reads, four bytes each.
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] data) {
        return rfidSuccessTimes(data, CommandConstants.RFID_SUCCESS_TIMES_HEAD);
    }

    /**
     * The printing history: every record frame (head 62) in the reply.
     *
     * @param checkBattery also take a battery frame riding in the reply
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] data, Callback callback, boolean checkBattery) {
        if (checkBattery) {
            DataProcess.updateElectricity(data, CommandConstants.ELECTRICITY_HEAD);
        }
        return historyRecords(data, CommandConstants.HISTORY_RECORD_HEAD);
    }

    /**
     * The label's RFID data (head 1B); the failure placeholders when there is none.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] data) {
        return rfidParameter(data, CommandConstants.RFID_PARAMETER_HEAD);
    }

    /**
     * The second RFID block (head 1D): state, then total and used length, two bytes each. Empty
     * when the reply has no such frame.
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] data) {
        HashMap<String, Object> map = new HashMap<>(3);
        byte[] payload = parseContainHeadData(data, CommandConstants.RFID2_PARAMETER_HEAD);
        // A state byte plus two 16-bit lengths make 5 bytes.
        if (payload == null || payload.length < 5) {
            return map;
        }
        map.put("RfidDefaultState", ByteUtil.byte2int(payload[0]));
        // Big-endian: 01 2C gives 300.
        map.put("RfidAllPaperMetres", u16(payload, 1));
        map.put("RfidUsedPaperMetres", u16(payload, 3));
        return map;
    }

    /**
     * A volume level from its payload, -1 when empty.
     */
    public static int checkVoice(byte[] data) {
        return data == null || data.length == 0 ? -1 : ByteUtil.byte2int(data[0]);
    }

    /**
     * The area code from its payload, -1 when there is none.
     */
    public static int checkAreaCode(byte[] data) {
        return data == null || data.length == 0 ? -1 : ByteUtil.byteArray2Int(data);
    }

    /**
     * The printer type code (such as 256 or 0x0305) from its big-endian payload.
     */
    public static int checkPrinterType(byte[] data) {
        return ByteUtil.byteArray2Int(data);
    }

    /**
     * Takes the heartbeat's advanced-parameter frame (DD) at offset into CommandConstants.heartStatus.
     */
    public static void parsePrinterAdvancedData(int printerModel, int offset, byte[] buf, Callback callback) {
        // The frame must start exactly at offset; nothing is searched for. A bad frame leaves
        // heartStatus unchanged.
        if (isFrameAt(buf, offset)) {
            readHeartStatus(payloadAt(buf, offset));
        }
    }

    /**
     * Takes the protocol-4 heartbeat frame (D9) found in buf into CommandConstants.heartStatus.
     */
    public static void parsePrinterAdvancedDataV4(byte[] buf, Callback callback) {
        // Searches the whole buffer, unlike parsePrinterAdvancedData; the first whole D9 frame is
        // used.
        byte[] payload = parseContainHeadData(buf, new byte[]{0x55, 0x55, (byte) 0xD9});
        if (payload != null) {
            readHeartStatus(payload);
        }
    }

    /**
     * After a block of page data: tells the printer the count sent so far and returns its
     * answer, 1 all received or 3 send the block again; -3 on a printer error, -1 on no answer.
     * With no job running (idle) there is nothing to check and 1 is returned.
     */
    public static int printCheckDataDataResend(OutputStream out, InputStream in, int sendLength, boolean idle) {
        // Checked before anything is written, so an idle call sends nothing.
        if (idle) {
            return 1;
        }
        byte[] command = DataGenerator.generateFrame(CommandConstants.DATA_CHECK, ByteUtil.int2ByteArray(sendLength));
        try {
            byte[] reply = exchange(out, in, command, CommandConstants.DATA_CHECK_HEAD, CommandConstants.ERROR_STATUS_HEADER);
            // An error frame wins over a data-check answer in the same reply.
            if (DataProcess.findErrorCode(reply, CommandConstants.ERROR_STATUS_HEADER) != 0) {
                return -3;
            }
            byte[] payload = parseContainHeadData(reply, CommandConstants.DATA_CHECK_HEAD);
            // Any other byte value the printer gives is passed through unchanged.
            return payload == null || payload.length == 0 ? -1 : ByteUtil.byte2int(payload[0]);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Ends a page: 0 allowed, -2 refused every time, -3 printer error, -1 no answer.
     */
    public static int checkEndPage(int repeat, OutputStream out, InputStream in, PrintCallback callback) {
        return printStep(repeat, out, in, CommandConstants.END_PAGE_PRINT, CommandConstants.ALLOW_END_PAGE_PRINT);
    }

    /**
     * Ends the job: 0 allowed, -2 refused every time, -3 printer error, -1 no answer.
     */
    public static int checkEndJob(int repeat, OutputStream out, InputStream in, PrintCallback callback) {
        return printStep(repeat, out, in, CommandConstants.END_PRINT, CommandConstants.ALLOW_END_PRINT);
    }

    /**
     * Sends a print step until it is allowed; a refusal is sent again after 0.5 s, as on Wi-Fi.
     */
    static int printStep(int repeat, OutputStream out, InputStream in, byte[] command, byte[] allow) {
        int result = -1;
        try {
            for (int i = 0; i < repeat; i++) {
                // The frame search uses only the first three bytes of each pattern; the full allow
                // pattern is tested just below.
                byte[] reply = exchange(out, in, command, Arrays.copyOf(allow, 3),
                        Arrays.copyOf(CommandConstants.REFUSE_PRINT, 3), CommandConstants.ERROR_STATUS_HEADER);
                if (isContainData(reply, allow)) {
                    return 0;
                }
                if (DataProcess.findErrorCode(reply, CommandConstants.ERROR_STATUS_HEADER) != 0) {
                    return -3;
                }
                // A refusal waits 0.5 s before the next try. A reply that is neither refusal nor
                // error is retried at once, and a refusal seen earlier keeps the result at -2.
                if (isContainData(reply, CommandConstants.REFUSE_PRINT)) {
                    result = -2;
                    Thread.sleep(500);
                }
            }
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and returns what was seen so far, -1 or -2.
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Drops stale input, writes the command and gathers the answer for up to 0.5 s, until it holds
     * a whole frame with one of the heads. Returns what was read (empty when nothing came).
     */
    static byte[] exchange(OutputStream out, InputStream in, byte[] command, byte[]... heads) throws IOException {
        return exchange(out, in, command, TIME_OUT, heads);
    }

    /**
     * The same, waiting up to polls times 10 ms. The whole exchange holds DataSend.sendDataLock,
     * so no other thread's request (the heartbeat's among them) reads this one's answer.
     */
    static byte[] exchange(OutputStream out, InputStream in, byte[] command, int polls, byte[]... heads) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // Drains bytes left over from an earlier request so they are not taken as this
            // command's answer.
            while (in.available() > 0) {
                if (in.read(new byte[in.available()]) < 0) {
                    break;
                }
            }
            out.write(command);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (int time = 0; time < polls; time++) {
                int count = in.available();
                if (count > 0) {
                    byte[] buf = new byte[count];
                    // A read of -1 at end of stream adds nothing instead of failing.
                    got.write(buf, 0, Math.max(0, in.read(buf)));
                    byte[] all = got.toByteArray();
                    for (byte[] head : heads) {
                        // Returns as soon as any one head has a whole frame; other bytes read
                        // along with it stay in the result.
                        if (indexOfFrame(all, head, 0) >= 0) {
                            return all;
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and stops waiting; the bytes read so far are
                    // returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return got.toByteArray();
        }
    }

    /* ---------------- frames ---------------- */

    /**
     * Index of the first whole frame at or after from that starts with head: its length, check
     * and tail hold. -1 when there is none.
     */
    static int indexOfFrame(byte[] src, byte[] head, int from) {
        if (src == null || head == null || head.length == 0) {
            return -1;
        }
        for (int i = Math.max(0, from); i < src.length; i++) {
            if (startsWith(src, i, head) && isFrameAt(src, i)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a whole frame starts at index: its length byte, XOR check and AA AA tail hold. */
    static boolean isFrameAt(byte[] src, int index) {
        // 7 bytes is the smallest frame: head 2, cmd, len, xor, AA AA.
        if (src == null || index < 0 || index + 7 > src.length) {
            return false;
        }
        // check is the XOR byte's index. With length byte 2 at index+3 it is index+6, and the tail
        // sits at index+7 and index+8.
        int check = index + 4 + ByteUtil.byte2int(src[index + 3]);
        if (check + 2 >= src.length) {
            return false;
        }
        byte xor = 0;
        // The XOR covers cmd, len and payload, not the two head bytes.
        for (int j = index + 2; j < check; j++) {
            xor ^= src[j];
        }
        return xor == src[check] && src[check + 1] == (byte) 0xAA && src[check + 2] == (byte) 0xAA;
    }

    /** The payload of the frame at index. */
    static byte[] payloadAt(byte[] src, int index) {
        // Valid only after isFrameAt held at index, because the length byte alone decides the
        // copy.
        return Arrays.copyOfRange(src, index + 4, index + 4 + ByteUtil.byte2int(src[index + 3]));
    }

    private static boolean startsWith(byte[] src, int index, byte[] head) {
        // A head that would run past the end never matches.
        if (index + head.length > src.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (src[index + i] != head[i]) {
                return false;
            }
        }
        return true;
    }

    /* ---------------- payloads shared with DataCheckWiFi ---------------- */

    /** A version "major.minor" from two bytes, the minor as two digits: 1, 19 gives "1.19". */
    static String version(byte[] payload, int offset) {
        // The minor is padded to two digits, so 1, 5 gives "1.05".
        return ByteUtil.byte2int(payload[offset]) + "." + String.format("%02d", ByteUtil.byte2int(payload[offset + 1]));
    }

    private static int u16(byte[] payload, int offset) {
        return ByteUtil.byte2int(payload[offset]) << 8 | ByteUtil.byte2int(payload[offset + 1]);
    }

    /**
     * Battery, cover (1 open), paper (1 out) and charging (1 charging), as far as the payload goes.
     */
    private static void readHeartStatus(byte[] payload) {
        HeartStatus status = CommandConstants.heartStatus;
        int[] values = new int[4];
        // Fields past the payload's end become -1, so a short frame overwrites older values with
        // -1.
        Arrays.fill(values, -1);
        for (int i = 0; i < values.length && i < payload.length; i++) {
            values[i] = ByteUtil.byte2int(payload[i]);
        }
        status.electricity = values[0];
        status.coverStatus = values[1];
        status.paperStatus = values[2];
        status.chargeStatus = values[3];
    }

    /**
     * RFID data: state, UUID (length, bytes; given as hex), bar code and batch serial (length,
     * ASCII), total and used length (two bytes each), consumables type.
     */
    static HashMap<String, Object> rfidParameter(byte[] data, byte[] head) {
        HashMap<String, Object> map = new HashMap<>(7);
        byte[] p = parseContainHeadData(data, head);
        try {
            // Any exception sends every key to failData's placeholders, overwriting values already
            // put.
            int at = 1;
            // Each field is a length byte followed by its bytes. With p[1] = 4 the UUID is
            // p[2..5], and the bar code's length is at p[6].
            String uuid = ByteUtil.toHex(Arrays.copyOfRange(p, at + 1, at + 1 + ByteUtil.byte2int(p[at])));
            at += 1 + ByteUtil.byte2int(p[at]);
            String barCode = new String(p, at + 1, ByteUtil.byte2int(p[at]), StandardCharsets.US_ASCII);
            at += 1 + ByteUtil.byte2int(p[at]);
            String serial = new String(p, at + 1, ByteUtil.byte2int(p[at]), StandardCharsets.US_ASCII);
            at += 1 + ByteUtil.byte2int(p[at]);
            map.put("RfidUuid", uuid);
            map.put("RfidBarCode", barCode);
            map.put("RfidBatchSerialNumber", serial);
            map.put("RfidAllPaperMetres", u16(p, at));
            map.put("RfidUsedPaperMetres", u16(p, at + 2));
            map.put("RfidConsumablesType", ByteUtil.byte2int(p[at + 4]));
            map.put("RfidDefaultState", ByteUtil.byte2int(p[0]));
        } catch (RuntimeException e) {
            // No frame (null) or a payload too short for its lengths.
            failData(map);
        }
        return map;
    }

    /** The RFID keys with the placeholders for a failed read. */
    static void failData(HashMap<String, Object> map) {
        map.put("RfidUuid", "");
        map.put("RfidBarCode", "");
        map.put("RfidBatchSerialNumber", "");
        map.put("RfidAllPaperMetres", -1);
        map.put("RfidUsedPaperMetres", -1);
        map.put("RfidConsumablesType", -1);
        map.put("RfidDefaultState", -1);
    }

    /** RFID read counts: state, total reads, successful reads; -1 each when there is no frame. */
    static HashMap<String, Object> rfidSuccessTimes(byte[] data, byte[] head) {
        HashMap<String, Object> map = new HashMap<>(3);
        byte[] p = parseContainHeadData(data, head);
        // One state byte plus two 4-byte counts make 9 bytes.
        boolean ok = p != null && p.length >= 9;
        map.put("RfidDefaultState", ok ? ByteUtil.byte2int(p[0]) : -1);
        map.put("RfidReadTotalNumber", ok ? ByteUtil.byteArray2Int(Arrays.copyOfRange(p, 1, 5)) : -1);
        map.put("RfidReadSuccessNumber", ok ? ByteUtil.byteArray2Int(Arrays.copyOfRange(p, 5, 9)) : -1);
        return map;
    }

    /** History records: index, used length (two bytes), then the label's UUID (hex). */
    static ArrayList<PrintingHistoryData> historyRecords(byte[] data, byte[] head) {
        ArrayList<PrintingHistoryData> list = new ArrayList<>();
        // The next search starts one byte on, so each frame is found once. Frames that fail the
        // check are passed over.
        for (int i = indexOfFrame(data, head, 0); i >= 0; i = indexOfFrame(data, head, i + 1)) {
            byte[] p = payloadAt(data, i);
            // Fewer than 3 bytes cannot hold the index and the length, so such records are
            // dropped.
            if (p.length < 3) {
                continue;
            }
            PrintingHistoryData record = new PrintingHistoryData();
            record.index = ByteUtil.byte2int(p[0]);
            record.usedMetres = u16(p, 1);
            record.rfidUuid = ByteUtil.toHex(Arrays.copyOfRange(p, 3, p.length));
            list.add(record);
        }
        return list;
    }
}
