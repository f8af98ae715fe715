package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checks and parses the printer's Wi-Fi replies (57 46 | cmd | len | payload | xor | AA AA),
 * through the same frame search as DataCheck.
 */
public class DataCheckWiFi {

    /**
     * Whether the next printer error may go to the print callback; cleared when one was reported,
     * set again once a page got through.
     */
    public static boolean sAllowReportException = true;

    public static boolean isContainData(byte[] src, byte[] pattern) {
        return DataCheck.isContainData(src, pattern);
    }

    /**
     * Whether src holds head followed by the rest of a frame of frameLength bytes (7 plus the
     * payload length).
     */
    public static boolean isContainData(byte[] src, byte[] head, int frameLength) {
        return DataCheck.isContainDataHead(src, head, frameLength);
    }

    /**
     * Whether src holds a whole frame of any length that starts with head.
     */
    public static boolean isContainVariableData(byte[] src, byte[] head) {
        return DataCheck.indexOfFrame(src, head, 0) >= 0;
    }

    public static byte[] parseContainHeadData(byte[] src, byte[] head) {
        return DataCheck.parseContainHeadData(src, head);
    }

    /**
     * The value of an info reply: kind is the info type less one, so the head is 57 46 (0x41+kind);
     * the payload is read big-endian. -1 when the reply has no such frame.
     */
    public static int checkPrinterInfo(int kind, byte[] reply) {
        // kind 0 gives the head 57 46 41, and kind 3 gives 57 46 44.
        byte[] head = {InstructionSetWiFi.FRAME_HEADER, InstructionSetWiFi.FRAME_HEADER_TAIL, (byte) (0x41 + kind)};
        byte[] payload = DataCheck.parseContainHeadData(reply, head);
        return payload == null || payload.length == 0 ? -1 : ByteUtil.byteArray2Int(payload);
    }

    /**
     * A MAC address "AA:BB:CC:DD:EE:FF" from its six bytes, "-1" when there are none.
     */
    public static String checkPrinterMacAddress(byte[] data) {
        if (data == null || data.length == 0) {
            return "-1";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02X prints a byte unsigned: (byte) 0xAB gives "AB" and 0x0A gives "0A".
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The version "major.minor" from its two bytes, "-1" when they are missing. */
    public static String checkPrinterHardWareVersion(byte[] data) {
        // A longer payload uses only its first two bytes.
        return data.length < 2 ? "-1" : DataCheck.version(data, 0);
    }

    /** The version "major.minor" from its two bytes, "-1" when they are missing. */
    public static String checkPrinterSoftWareVersion(byte[] data) {
        return data.length < 2 ? "-1" : DataCheck.version(data, 0);
    }

    /** The label's RFID data, laid out as in DataCheck, under the head 57 46 1B. */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] data) {
        return DataCheck.rfidParameter(data, InstructionSetWiFi.getInstance().getQueryRfidSuccessHead());
    }

    /** RFID read counts, laid out as in DataCheck, under the head 57 46 64. */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] data) {
        return DataCheck.rfidSuccessTimes(data, InstructionSetWiFi.getInstance().getPrinterRfidSuccessTimesHeader());
    }

    /** The history records (57 46 62) DataSendWiFi gathered. */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] data, Callback callback) {
        return DataCheck.historyRecords(data, InstructionSetWiFi.GET_HISTORY_PRINTING_SINGLE_PRINT_DATA_ACQUISITION_HEADER);
    }

    /** Fills the RFID keys with the placeholders for a failed read. */
    public static void setFailData(HashMap<String, Object> map) {
        DataCheck.failData(map);
    }

    /**
     * The XOR of the type, length and payload of the frame at frameStart, as a signed byte value
     * so that it compares with the frame's check byte.
     */
    public static int getCheckData(byte[] data, int frameStart) {
        int end = frameStart + 4 + ByteUtil.byte2int(data[frameStart + 3]);
        byte xor = 0;
        for (int i = frameStart + 2; i < end; i++) {
            xor ^= data[i];
        }
        // Returned as a signed byte, so an XOR of 0xF0 gives -16, which equals data[check] widened
        // to int.
        return xor;
    }

    /**
     * Ends the page (kind 1) or the job (kind 2, sent up to repeat times); true when the printer
     * allowed it. A cancelled job's errors do not go to the callback.
     */
    public static boolean checkResponseData(int repeat, int kind, OutputStream out, InputStream in, PrintCallback callback, boolean cancelled) {
        // Passing null keeps a cancelled job's errors from the callback.
        PrintCallback reportTo = cancelled ? null : callback;
        int result = kind == 2
                ? DataSendWiFi.printEndInstructionSend(repeat, out, in, reportTo)
                : DataSendWiFi.printPageEndInstructionSend(out, in, reportTo);
        return result == 0;
    }

    /**
     * Ends the job: 0, or the error code to throw (5632, communication error).
     */
    public static int checkEndJob(int repeat, OutputStream out, InputStream in, PrintCallback callback) {
        return checkResponseData(repeat, 2, out, in, callback, false) ? 0 : 5632;
    }

    /**
     * Ends the page: 0, or the error code to throw (5638, as ProtocolV3PrinterTask gives the same
     * failure).
     */
    public static int checkEndPage(int repeat, OutputStream out, InputStream in, PrintCallback callback) {
        return checkResponseData(repeat, 1, out, in, callback, false) ? 0 : 5638;
    }

    /**
     * After a packet of 200 rows: asks the printer whether packet pktNo arrived whole (07 with
     * the number, two bytes) and is true when it answers 01. A printer error ends it false.
     */
    public static boolean printCheckData200(OutputStream out, InputStream in, PrintCallback callback, int pktNo, boolean cancelled) {
        byte[] command = InstructionSetWiFi.getInstance().bytesDataProcessing(
                DataGenerator.generateFrame(CommandConstants.DATA_CHECK, (byte) (pktNo >> 8), (byte) pktNo));
        byte[] head = {InstructionSetWiFi.FRAME_HEADER, InstructionSetWiFi.FRAME_HEADER_TAIL, CommandConstants.DATA_CHECK_HEAD[2]};
        try {
            // Up to 10 exchanges of up to 0.5 s each, about 5 s in all, while the printer sends
            // neither an error nor an answer.
            for (int i = 0; i < 10; i++) {
                byte[] reply = DataCheck.exchange(out, in, command, head, InstructionSetWiFi.ISERROR_HEAD);
                // With no callback, or with a cancelled job, the error is handled without being
                // reported.
                if (cancelled || callback == null ? DataProcessWifi.exceptionHanding(reply)
                        : DataProcessWifi.exceptionHandingWithCallback(reply, callback)) {
                    return false;
                }
                byte[] payload = DataCheck.parseContainHeadData(reply, head);
                if (payload != null && payload.length > 0) {
                    // Any answer other than 01 ends it false without another try.
                    return payload[0] == 1;
                }
            }
        } catch (IOException e) {
            // An I/O failure ends it false, the same as no answer.
            e.printStackTrace();
        }
        return false;
    }
}
