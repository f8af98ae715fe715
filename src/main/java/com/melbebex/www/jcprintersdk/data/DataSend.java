package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The printer's Bluetooth requests, the twin of DataSendWiFi: each builds its frame
 * (DataGenerator, CommandConstants), sends it and waits for the answer in the same shape: up to
 * DataSendWiFi.sRepeatRequestCounts tries of 0.5 s (DataCheck.exchange), a try ending as soon as
 * a whole answer frame is in. The heartbeat and the page status poll try once; their callers poll.
 * <p>
 * Int results: 0 done, -1 no answer (or the link failed), -2 refused or not supported by the
 * printer, -3 not supported by the application (print steps: a printer error), -4 printer busy.
 * The int getters give the value, or one of those codes. A battery frame riding in an answer is
 * taken when the caller's checkBattery is set.
 */
public class DataSend {

    /**
     * Held around each request and its reply (DataCheck.exchange, the DataSendWiFi requests), by
     * the print tasks around their page steps, by the heartbeat with its free check and when the
     * link is set busy, so no two threads' traffic interleaves on the stream.
     */
    public static final Object sendDataLock = new Object();

    /** Set when a job is cancelled: the print steps stop retrying. A new job's start clears it. */
    public static volatile boolean sCancelJob = false;

    /** Answers any request may get instead of its own: not supported, busy. */
    private static final byte[][] ANSWERS = {head(CommandConstants.PRINTER_NOT_SUPPORTED), head(CommandConstants.PRINTER_BUSY)};

    /** Calibration answers take longer: 5 s per try, as on Wi-Fi. */
    private static final int CALIBRATION_POLLS = 500;

    /** The first three bytes (55 55 cmd) of a frame. */
    private static byte[] head(byte[] frame) {
        // The heads the search matches on; a frame shorter than three bytes would be padded with
        // zeros.
        return Arrays.copyOf(frame, 3);
    }

    /**
     * Sends the command until the answer holds a whole frame under one of heads or ANSWERS, up to
     * DataSendWiFi.sRepeatRequestCounts tries of polls times 10 ms (fewer when a cancel stops it).
     * Returns what the last try read, empty when nothing came.
     */
    private static byte[] request(OutputStream out, InputStream in, byte[] command, int polls, boolean stopOnCancel,
                                  boolean checkBattery, byte[]... heads) throws IOException {
        // The caller's heads come first, then ANSWERS. A not-supported or busy answer therefore
        // ends the tries just as the expected answer would.
        byte[][] all = Arrays.copyOf(heads, heads.length + ANSWERS.length);
        System.arraycopy(ANSWERS, 0, all, heads.length, ANSWERS.length);
        byte[] reply = new byte[0];
        // The cancel flag is checked before each try. When it is already set, nothing is sent and
        // the result is empty. A repeat count of 0 or less also sends nothing.
        for (int i = 0; i < DataSendWiFi.sRepeatRequestCounts && !(stopOnCancel && sCancelJob); i++) {
            reply = DataCheck.exchange(out, in, command, polls, all);
            // Each try's reply is searched for a battery frame, including the tries that failed.
            if (checkBattery) {
                DataProcess.updateElectricity(reply, CommandConstants.ELECTRICITY_HEAD);
            }
            // A try only counts when one of the heads starts a whole frame. Anything else,
            // including a half frame, means another send.
            for (byte[] head : all) {
                if (DataCheck.indexOfFrame(reply, head, 0) >= 0) {
                    return reply;
                }
            }
        }
        // All tries failed: this is the last try's bytes, which result() reads as no answer unless
        // they hold a known frame.
        return reply;
    }

    /** The result code of an answer: 0 success, -2 refused, -3, -4, else -1 (see the class). */
    private static int result(byte[] reply, byte[] success, byte[] refuse) {
        // Order matters. A reply holding both the success frame and a busy frame counts as
        // success, and a refusal outranks not supported.
        if (success != null && DataCheck.isContainData(reply, success)) {
            return 0;
        }
        if (refuse != null && DataCheck.isContainData(reply, refuse)) {
            return -2;
        }
        if (DataCheck.isContainData(reply, CommandConstants.RESPONSE_FAILED)) {
            return -2;
        }
        if (DataCheck.isContainData(reply, CommandConstants.RESPONSE_UNSUPPORTED)) {
            return -3;
        }
        return DataCheck.isContainData(reply, CommandConstants.PRINTER_BUSY) ? -4 : -1;
    }

    /** A setting: the command's answer is settingReply(opcode) 01 success or 00 refused. */
    private static int setting(byte[] command, OutputStream out, InputStream in, int polls, boolean checkBattery) {
        // command[2] is the opcode, the byte after 55 55.
        byte[] success = CommandConstants.settingReply(command[2], true);
        try {
            byte[] reply = request(out, in, command, polls, false, checkBattery, head(success));
            return result(reply, success, CommandConstants.settingReply(command[2], false));
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static int setting(byte opcode, int value, OutputStream out, InputStream in, boolean checkBattery) {
        // The cast keeps only the low 8 bits: density -1 goes as FF, and shutdown time 300 as 2C.
        return setting(DataGenerator.generateFrame(opcode, (byte) value), out, in, DataCheck.TIME_OUT, checkBattery);
    }

    /**
     * A print step: 0 allowed, -2 refused, -3 printer error, -4 busy, -1 no answer, link failed or
     * job cancelled. A printer error wins over the rest; the task reports it from its status polls.
     */
    private static int printRequest(byte[] command, byte[] success, byte[] refuse, OutputStream out, InputStream in) {
        try {
            // The error head is waited on too, so a printer error report ends the tries at once.
            byte[] reply = request(out, in, command, DataCheck.TIME_OUT, true, false, head(success), CommandConstants.ERROR_STATUS_HEADER);
            // The error check runs before result(), so an error wins even when the success frame
            // came in the same reply.
            return DataProcess.findErrorCode(reply, CommandConstants.ERROR_STATUS_HEADER) != 0 ? -3 : result(reply, success, refuse);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Asks for one piece of information under head (info type head[2] - 0x40); empty on a failed link. */
    private static byte[] info(byte[] head, OutputStream out, InputStream in, boolean checkBattery) {
        // The answer head is 0x40 plus the info type, so head 55 55 4A asks for type 0x0A.
        return query(DataGenerator.generateGetPrinterInfoType(head[2] - 0x40), head, out, in, checkBattery);
    }

    private static byte[] query(byte[] command, byte[] head, OutputStream out, InputStream in, boolean checkBattery) {
        try {
            return request(out, in, command, DataCheck.TIME_OUT, false, checkBattery, head);
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /** An int piece of information: its big-endian payload, or -1, -2, -3, -4 (see the class). */
    private static int infoValue(byte[] head, OutputStream out, InputStream in, boolean checkBattery) {
        byte[] reply = info(head, out, in, checkBattery);
        byte[] payload = DataCheck.parseContainHeadData(reply, head);
        // Payload bytes are read as one big-endian number. With no payload, the answer is turned
        // into a result code instead.
        return payload != null && payload.length > 0 ? ByteUtil.byteArray2Int(payload) : result(reply, null, null);
    }

    /* ---------------- streams ---------------- */

    /**
     * Drops what the printer sent and nobody read, and zeroes the buffer, so the next read holds
     * only the answer to what is sent next.
     */
    public static void clearStream(InputStream inputStream, byte[] rxData) throws IOException {
        // Reads whatever has arrived, in chunks of available(). Bytes that arrive after the loop
        // stay in the stream; end of stream stops it.
        while (inputStream.available() > 0) {
            if (inputStream.read(new byte[inputStream.available()]) < 0) {
                break;
            }
        }
        DataSendWiFi.clearCache(rxData);
    }

    /**
     * Reads what is there into data (sized from available()); returns the count read.
     */
    public static int readData(InputStream inputStream, byte[] data) throws IOException {
        int count = 0;
        // Loops until data is full or the stream ends. If data is longer than what arrives, read
        // blocks; this is why data is sized from available().
        while (count < data.length) {
            int n = inputStream.read(data, count, data.length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        return count;
    }

    /* ---------------- connection, heartbeat, status ---------------- */

    /**
     * The printer's answer to the connect request (55 55 D1 ...); empty when none came.
     */
    public static byte[] getConnectData(OutputStream outStream, InputStream inStream) {
        return query(CommandConstants.CONNECT, head(CommandConstants.CONNECT_ACK_V0), outStream, inStream, false);
    }

    /**
     * Whether the printer still answers the connect request: 0 it does (any protocol, a firmware
     * error included), -2 busy, -1 it refused, did not answer or the link failed.
     */
    public static int printerConnectInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        byte[] head = head(CommandConstants.CONNECT_ACK_V0);
        byte[] reply = query(CommandConstants.CONNECT, head, mOutStream, mInputStream, checkBattery);
        byte[] payload = DataCheck.parseContainHeadData(reply, head);
        // A connect frame came: a non-zero first payload byte is an answer, and a zero or empty
        // payload is a refusal (-1).
        if (payload != null) {
            return payload.length > 0 && payload[0] != 0 ? 0 : -1;
        }
        // Busy is -2 here, not the -4 of the other requests.
        return DataCheck.isContainData(reply, CommandConstants.PRINTER_BUSY) ? -2 : -1;
    }

    /**
     * One heartbeat: sends the request once and waits 0.5 s for any whole frame. The answer is put
     * in rxData, which stays all zero when none came.
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream mOutStream, InputStream mInputStream,
                                                                   byte[] rxData, byte[] request) throws IOException {
        // The head is the request's own first two bytes, 55 55, so any whole frame ends the wait;
        // there is only one try.
        byte[] reply = DataCheck.exchange(mOutStream, mInputStream, request, new byte[]{request[0], request[1]});
        // Zeroed first, so bytes from an earlier, longer reply do not stay behind. A reply longer
        // than rxData is cut to its length.
        DataSendWiFi.clearCache(rxData);
        System.arraycopy(reply, 0, rxData, 0, Math.min(reply.length, rxData.length));
        return rxData;
    }

    /**
     * The status block (55 55 B5): cache sizes, packet parameters, colour, protocol version.
     */
    public static byte[] getPrinterStatusData(OutputStream outputStream, InputStream inputStream) {
        return query(CommandConstants.GET_PRINTER_STATUS, CommandConstants.PRINTER_STATUS_HEAD, outputStream, inputStream, false);
    }

    /**
     * The protocol-4 configuration block (PRINTER_CONFIG_HEAD).
     */
    public static byte[] getPrinterConfigData(OutputStream outputStream, InputStream inputStream) {
        return query(CommandConstants.GET_PRINTER_CONFIG, CommandConstants.PRINTER_CONFIG_HEAD, outputStream, inputStream, false);
    }

    /**
     * The label gap values, the gap height first; null when the printer gave none.
     */
    public static int[] getPrinterChinkHeight(OutputStream outputStream, InputStream inputStream) {
        byte[] payload = DataCheck.parseContainHeadData(info(CommandConstants.LABEL_GAP_HEAD, outputStream, inputStream, false), CommandConstants.LABEL_GAP_HEAD);
        // Fewer than two payload bytes hold no gap value.
        if (payload == null || payload.length < 2) {
            return null;
        }
        // Values are byte pairs, high byte first, and an odd last byte is dropped: 00 64 01 2C
        // gives 100 and 300.
        int[] values = new int[payload.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = ByteUtil.byte2int(payload[2 * i]) << 8 | ByteUtil.byte2int(payload[2 * i + 1]);
        }
        return values;
    }

    /* ---------------- settings ---------------- */

    public static int printerLabelSetterInstructionSend(int labelType, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return setting(CommandConstants.SET_LABEL_TYPE, labelType, mOutStream, mInputStream, checkBattery);
    }

    /**
     * Density; a negative level down to -256 is sent as its unsigned byte, as on Wi-Fi.
     */
    public static int printerDensitySetterInstructionSend(int density, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return setting(CommandConstants.SET_DENSITY, density, mOutStream, mInputStream, checkBattery);
    }

    /**
     * Auto shutdown time; only its low 8 bits are sent, as on Wi-Fi.
     */
    public static int printerAutoShutDownTimeSetterInstructionSend(int shutDownTime, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return setting(CommandConstants.SET_AUTO_SHUTDOWN, shutDownTime, mOutStream, mInputStream, checkBattery);
    }

    /**
     * Label positioning calibration; each try waits 5 s, as on Wi-Fi.
     */
    public static int printerLabelPositioningCalibrationSetterInstructionSend(int calibration, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        // POSITIONING_CALIBRATION[2] is the opcode; the value goes as its low 8 bits.
        byte[] command = DataGenerator.generateFrame(CommandConstants.POSITIONING_CALIBRATION[2], (byte) calibration);
        // 500 polls of 10 ms give 5 s per try instead of the usual wait.
        return setting(command, mOutStream, mInputStream, CALIBRATION_POLLS, checkBattery);
    }

    public static int printerResetSetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return setting(CommandConstants.SET_RESET, 1, mOutStream, mInputStream, checkBattery);
    }

    public static int printerSpeedSetterInstructionSend(int speed, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return setting(CommandConstants.SET_SPEED, speed, mOutStream, mInputStream, checkBattery);
    }

    public static int printerLanguageSetterInstructionSend(int language, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return setting(CommandConstants.SET_LANGUAGE, language, mOutStream, mInputStream, checkBattery);
    }

    public static int printerAntiSetterSend(int antiLevel, OutputStream mOutStream, InputStream mInputStream, Callback callback) {
        return setting(CommandConstants.SET_ANTI_FAKE, antiLevel, mOutStream, mInputStream, false);
    }

    /**
     * The volume level: the device (buzzer) volume, as setDeviceVoiceSend.
     */
    public static int printerVolumeSetterSend(int volume, OutputStream mOutStream, InputStream mInputStream, Callback callback) {
        return setDeviceVoiceSend(volume, mOutStream, mInputStream);
    }

    public static int setPrintMode(int printMode, OutputStream mOutStream, InputStream mInputStream, Callback callback) {
        return setting(CommandConstants.SET_PRINT_MODE, printMode, mOutStream, mInputStream, false);
    }

    public static int setBluetoothVoiceSend(int voice, OutputStream mOutStream, InputStream mInputStream) {
        return setting(CommandConstants.SET_BLUETOOTH_VOLUME, voice, mOutStream, mInputStream, false);
    }

    public static int setDeviceVoiceSend(int voice, OutputStream mOutStream, InputStream mInputStream) {
        return setting(CommandConstants.SET_DEVICE_VOLUME, voice, mOutStream, mInputStream, false);
    }

    /**
     * Hands the printer the Wi-Fi network to join; true when it took it.
     */
    public static boolean printerSetterWifiNameAndWifiPasswordSend(OutputStream mOutStream, InputStream mInputStream, String ssid, String password) {
        // Lengths are UTF-8 byte counts, so a non-ASCII character counts for several bytes.
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[name.length + pwd.length + 2];
        // The payload is name length, name, password length, password: "ab" and "1234" give 02 61
        // 62 04 31 32 33 34. Each length is one byte, so a length over 255 wraps.
        payload[0] = (byte) name.length;
        System.arraycopy(name, 0, payload, 1, name.length);
        payload[name.length + 1] = (byte) pwd.length;
        System.arraycopy(pwd, 0, payload, name.length + 2, pwd.length);
        byte[] command = DataGenerator.generateFrame(CommandConstants.SET_WIFI_NETWORK, payload);
        // Any result but 0, busy and no answer included, reads as false.
        return setting(command, mOutStream, mInputStream, DataCheck.TIME_OUT, false) == 0;
    }

    /* ---------------- information ---------------- */

    public static int printerLabelGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mLabelType, int labelTypeLength, Callback callback, boolean checkBattery) {
        return infoValue(mLabelType, mOutStream, mInputStream, checkBattery);
    }

    public static int printerDensityGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mDensity, int densityLength, Callback callback, boolean checkBattery) {
        return infoValue(mDensity, mOutStream, mInputStream, checkBattery);
    }

    public static int printerSpeedGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mSpeed, int speedLength, Callback callback, boolean checkBattery) {
        return infoValue(mSpeed, mOutStream, mInputStream, checkBattery);
    }

    /**
     * The answer holding the type frame under mPrinterType. The frame lengths the getters are
     * given are checked by the frame search itself (length byte, check, tail).
     */
    public static byte[] printerTypeGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mPrinterType, int typeLength, Callback callback, boolean checkBattery) {
        return info(mPrinterType, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] printerAreaGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mArea, int areaLength, Callback callback, boolean checkBattery) {
        return info(mArea, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] printerSnGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mSn, Callback callback, boolean checkBattery) {
        return info(mSn, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mHardWareVersion, int hardWareVersionLength, Callback callback, boolean checkBattery) {
        return info(mHardWareVersion, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mSoftWareVersion, int softWareVersionLength, Callback callback, boolean checkBattery) {
        return info(mSoftWareVersion, mOutStream, mInputStream, checkBattery);
    }

    public static int printerElectricityGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mElectricity, int electricityLength, Callback callback, boolean checkBattery) {
        return infoValue(mElectricity, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] getPrinterInformation(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return info(CommandConstants.PRINTER_INFORMATION_HEAD, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] getDeviceVoiceSend(OutputStream mOutStream, InputStream mInputStream) {
        return info(CommandConstants.DEVICE_VOLUME_GETTER, mOutStream, mInputStream, false);
    }

    public static byte[] getBluetoothVoiceSend(OutputStream mOutStream, InputStream mInputStream) {
        return info(CommandConstants.BLUETOOTH_VOLUME_GETTER, mOutStream, mInputStream, false);
    }

    /**
     * The anti-counterfeit key; "-1" no answer, "-2" / "-3" not supported by the printer / the
     * application, as the SN getter reads them.
     */
    public static String printerGetAntiFake(OutputStream mOutStream, InputStream mInputStream) {
        byte[] reply = info(CommandConstants.ANTI_FAKE_HEAD, mOutStream, mInputStream, false);
        byte[] payload = DataCheck.parseContainHeadData(reply, CommandConstants.ANTI_FAKE_HEAD);
        if (payload != null) {
            // The key is read as ASCII. trim also strips zero bytes and other control characters
            // at both ends.
            return new String(payload, StandardCharsets.US_ASCII).trim();
        }
        int code = result(reply, null, null);
        // Busy is given as "-1", the same as no answer.
        return String.valueOf(code == -4 ? -1 : code);
    }

    public static byte[] printerRFIDInfoGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return query(CommandConstants.QUERY_RFID_PARAMETER, CommandConstants.RFID_PARAMETER_HEAD, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] printerRFID2InfoGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return query(CommandConstants.QUERY_RFID2_PARAMETER, CommandConstants.RFID2_PARAMETER_HEAD, mOutStream, mInputStream, checkBattery);
    }

    public static byte[] getPrinterRfidSuccessTimes(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        return query(CommandConstants.GET_RFID_SUCCESS_TIMES, CommandConstants.RFID_SUCCESS_TIMES_HEAD, mOutStream, mInputStream, checkBattery);
    }

    /**
     * The printing history: asks for record 1, 2, ... until the printer says there are no more
     * and returns the record frames. With no records it is the end (or not-supported) answer
     * itself; empty when nothing came.
     */
    public static byte[] printerPrintingHistorySend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        try {
            // The index is one byte, so at most 255 records are asked for.
            for (int index = 1; index <= 0xFF; index++) {
                byte[] command = DataGenerator.generateFrame(CommandConstants.HISTORY_REQUEST, (byte) index);
                byte[] reply = request(mOutStream, mInputStream, command, DataCheck.TIME_OUT, false, checkBattery,
                        CommandConstants.HISTORY_RECORD_HEAD, CommandConstants.HISTORY_END_HEAD);
                int at = DataCheck.indexOfFrame(reply, CommandConstants.HISTORY_RECORD_HEAD, 0);
                // No record frame came. On the first request, the whole reply (end, not supported
                // or empty) is returned; on a later one, the list simply ends.
                if (at < 0) {
                    if (records.size() == 0) {
                        records.write(reply, 0, reply.length);
                    }
                    break;
                }
                // A frame is its length byte plus 7 (55 55, command, length, check, AA AA), so
                // length 0x10 copies 23 bytes. Only the first record frame of each reply is kept.
                records.write(reply, at, ByteUtil.byte2int(reply[at + 3]) + 7);
            }
        } catch (IOException e) {
            // A failed link keeps the records read before it.
            e.printStackTrace();
        }
        return records.toByteArray();
    }

    /* ---------------- firmware ---------------- */

    /**
     * Sends an upgrade message and returns the answer (any whole frame); empty when none came.
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] instruction, OutputStream mOutStream, InputStream mInputStream) {
        // The callers read the later upgrade frames into the array returned here, so it is at
        // least the 20-byte buffer DataSendWiFi returns.
        byte[] reply = query(instruction, new byte[]{instruction[0], instruction[1]}, mOutStream, mInputStream, false);
        return Arrays.copyOf(reply, Math.max(20, reply.length));
    }

    /* ---------------- printing ---------------- */

    /**
     * Starts a protocol-3 job of totalPrints pages; a new job clears an earlier cancel.
     */
    public static int printStartInstructionSendV3(OutputStream mOutStream, InputStream mInputStream, int totalPrints) {
        // Cleared before the request, because its cancel check would otherwise send nothing.
        sCancelJob = false;
        // Pages go as two bytes, high first: 300 gives 01 2C; above 65535, only the low 16 bits
        // are sent.
        byte[] command = DataGenerator.generateFrame(CommandConstants.START_PRINT[2], (byte) (totalPrints >> 8), (byte) totalPrints);
        return printRequest(command, CommandConstants.ALLOW_START_PRINT, CommandConstants.REFUSE_START_PRINT, mOutStream, mInputStream);
    }

    /**
     * Starts a job of the synchronous path (the Wi-Fi twin's start); a new job clears an earlier
     * cancel.
     */
    public static int printStartInstructionSend(OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        sCancelJob = false;
        return printRequest(CommandConstants.START_PRINT, CommandConstants.ALLOW_START_PRINT, CommandConstants.REFUSE_START_PRINT, mOutStream, mInputStream);
    }

    /**
     * The page's row count (two bytes), as on Wi-Fi.
     */
    public static int printPageHeightInstructionSend(int pageHeight, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        // Rows above 65535 keep only their low 16 bits.
        byte[] command = DataGenerator.generateFrame(CommandConstants.PAGE_SIZE, (byte) (pageHeight >> 8), (byte) pageHeight);
        return printRequest(command, CommandConstants.RECEIVED_PAGE_HEIGHT, null, mOutStream, mInputStream);
    }

    /**
     * The copies to print of the pages that follow (two bytes), as on Wi-Fi.
     */
    public static int printTimesInstructionSend(int printNumber, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        byte[] command = DataGenerator.generateFrame(CommandConstants.PRINT_QUANTITY, (byte) (printNumber >> 8), (byte) printNumber);
        return printRequest(command, CommandConstants.RECEIVED_PRINT_QUANTITY, null, mOutStream, mInputStream);
    }

    /**
     * Starts a page; a refusal is sent again after 0.5 s, as on Wi-Fi (DataCheck.printStep).
     */
    public static int printPageStartInstructionSend(OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        return DataCheck.printStep(DataSendWiFi.sRepeatRequestCounts, mOutStream, mInputStream,
                CommandConstants.START_PAGE_PRINT, CommandConstants.ALLOW_PAGE_PRINT);
    }

    /**
     * The protocol-3 page size: rows, columns and copies.
     */
    public static int sendPageSize(int rows, int columns, int copies, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        // Six payload bytes: rows, columns and copies, each two bytes with the high byte first.
        byte[] command = DataGenerator.generateFrame(CommandConstants.PAGE_SIZE, (byte) (rows >> 8), (byte) rows,
                (byte) (columns >> 8), (byte) columns, (byte) (copies >> 8), (byte) copies);
        return printRequest(command, CommandConstants.RECEIVED_PAGE_HEIGHT, null, mOutStream, mInputStream);
    }

    /**
     * The protocol-4 page size: width, height, page type, offset and whether to cut after it.
     */
    public static int sendPageSize(int width, int height, int pageType, int offset, boolean cut, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        // Eight payload bytes: width and height take two bytes each, the page type one, the offset
        // two, and the cut flag is 01 or 00.
        byte[] command = DataGenerator.generateFrame(CommandConstants.PAGE_SIZE, (byte) (width >> 8), (byte) width,
                (byte) (height >> 8), (byte) height, (byte) pageType, (byte) (offset >> 8), (byte) offset, (byte) (cut ? 1 : 0));
        return printRequest(command, CommandConstants.RECEIVED_PAGE_HEIGHT, null, mOutStream, mInputStream);
    }

    /**
     * The protocol-4 page size with the page's copies (two bytes) in place of the cut flag.
     */
    public static int sendPageSize(int width, int height, int pageType, int offset, int copies, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        // Nine payload bytes, the same as the cut form up to the offset, followed by the copies in
        // two bytes.
        byte[] command = DataGenerator.generateFrame(CommandConstants.PAGE_SIZE, (byte) (width >> 8), (byte) width,
                (byte) (height >> 8), (byte) height, (byte) pageType, (byte) (offset >> 8), (byte) offset, (byte) (copies >> 8), (byte) copies);
        return printRequest(command, CommandConstants.RECEIVED_PAGE_HEIGHT, null, mOutStream, mInputStream);
    }

    /**
     * Pauses (true) or resumes (false) the job.
     */
    public static int sendPauseOrResume(boolean pause, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        // 01 pauses, 00 resumes.
        byte[] command = DataGenerator.generateFrame(CommandConstants.PAUSE_RESUME, (byte) (pause ? 1 : 0));
        return printRequest(command, CommandConstants.settingReply(CommandConstants.PAUSE_RESUME, true),
                CommandConstants.settingReply(CommandConstants.PAUSE_RESUME, false), mOutStream, mInputStream);
    }

    /**
     * Writes the label's RFID: 0 written, -3 the write failed (or a printer error), -4 busy, -1 no
     * answer.
     */
    public static int sendWriteRFID(byte[] data, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) throws IOException {
        // A failed link throws here instead of returning -1.
        byte[] command = DataGenerator.generateFrame(CommandConstants.WRITE_RFID, data);
        byte[] success = CommandConstants.settingReply(CommandConstants.WRITE_RFID, true);
        byte[] reply = request(mOutStream, mInputStream, command, DataCheck.TIME_OUT, true, false, head(success), CommandConstants.ERROR_STATUS_HEADER);
        // A refusal is -3 here, not the -2 of the other steps, and it is checked before result().
        if (DataProcess.findErrorCode(reply, CommandConstants.ERROR_STATUS_HEADER) != 0
                || DataCheck.isContainData(reply, CommandConstants.settingReply(CommandConstants.WRITE_RFID, false))) {
            return -3;
        }
        return result(reply, success, null);
    }

    /**
     * Asks for the page status (A3) once: the answer's B3 / DB frames in a buffer of at least 30
     * bytes, all zero when none came; null when the link failed.
     */
    public static byte[] printWaitPageNumber(OutputStream mOutStream, InputStream mInputStream) {
        try {
            // A single try with no retry; the caller's polling repeats it.
            byte[] reply = DataCheck.exchange(mOutStream, mInputStream, CommandConstants.PAGE_STATUS_REQUEST,
                    CommandConstants.PAGE_STATUS_HEADER, CommandConstants.ERROR_STATUS_HEADER);
            // Zero-padded, so a short or empty answer still gives 30 bytes.
            return Arrays.copyOf(reply, Math.max(30, reply.length));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
