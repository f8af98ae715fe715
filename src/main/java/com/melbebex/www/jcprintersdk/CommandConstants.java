package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

import java.util.Arrays;

/**
 * The printer protocol's values. Frames are 55 55 | cmd | len | payload | xor | AA AA on
 * Bluetooth; InstructionSetWiFi turns a request frame into 57 46 | ip | cmd ... and a reply frame
 * into 57 46 | cmd ... for Wi-Fi. Each value is defined once; other names refer to it.
 * <p>
 * "Fixed" values are stated by the code (InstructionSetWiFi, the status readers, log texts);
 * every other value was chosen for this SDK and its printer stand-in, which answers from these
 * constants. A chosen reply opcode is its request's plus 0x10, as in the fixed pairs 52/62 and
 * A3/B3 (the fixed info replies are 40+n instead).
 */
public class CommandConstants {

    /** A Bluetooth frame: 55 55 cmd len payload xor AA AA. */
    private static byte[] frame(int cmd, int... payload) {
        // Each payload int keeps only its low byte: 0x1FF is sent as FF.
        byte[] data = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (byte) payload[i];
        }
        // The frame's len byte counts only the payload, so a one-byte payload gives the 8-byte
        // frame 55 55 cmd 01 value xor AA AA.
        return DataGenerator.generateFrame((byte) cmd, data);
    }

    /** The head 55 55 cmd by which a reply frame is found. */
    private static byte[] head(int cmd) {
        // There is no len byte here, so a reply matches its head whatever its payload length.
        return new byte[]{0x55, 0x55, (byte) cmd};
    }

    /* ---------------- frame heads ---------------- */

    // Fixed: the Wi-Fi frame head (InstructionSetWiFi), by which DataSendWiFi keeps a whole reply.
    public static final byte HEAD_FIRST_BYTE = InstructionSetWiFi.FRAME_HEADER;
    /**
     * These are single bytes, not frames. They are the first two bytes of every Wi-Fi frame.
     */
    public static final byte HEAD_SECOND_BYTE = InstructionSetWiFi.FRAME_HEADER_TAIL;

    // Fixed: page status 55 55 B3 (the V3/V4 tasks check these three bytes after the search).
    public static final byte[] PAGE_STATUS_HEADER = head(0xB3);

    // Fixed: printer error report 55 55 DB, the error code at +4.
    public static final byte[] ERROR_STATUS_HEADER = head(0xDB);

    // Chosen: head of the protocol-4 configuration block (ByteResolveUtil.reslovePrinterConfig).
    public static final byte[] PRINTER_CONFIG_HEAD = head(0xB6);
    // Chosen: the configuration request A6 (its reply B6 above).
    public static final byte[] GET_PRINTER_CONFIG = frame(0xA6, 0x01);
    // Fixed: the status block 55 55 B5 (JCPrinter searches these three bytes).
    public static final byte[] PRINTER_STATUS_HEAD = head(0xB5);
    // Chosen: the status request A5 (the printer's upgrade reply is also A5; the direction tells them apart).
    public static final byte[] GET_PRINTER_STATUS = frame(0xA5, 0x01);

    /* ---------------- 55 55 B5 status block layout (offsets from the head; len at +3) ---------------- */

    // Chosen: two-byte big-endian fields.
    public static final int STATUS_SINGLE_COLOR_CACHE = 4;
    /**
     * The two-byte fields at 4, 6 and 8 fill bytes 4-5, 6-7 and 8-9. That is why the next field
     * starts at 10.
     */
    public static final int STATUS_PACKET_SIZE = 6;
    public static final int STATUS_DOUBLE_COLOR_CACHE = 8;
    // Chosen: read only when len >= 10 (JCPrinter's test).
    public static final int STATUS_SEND_PACKET_LENGTH = 10;
    /**
     * This field fills bytes 12-13, so it needs len >= 13 as well.
     */
    public static final int STATUS_PACKET_INTERVAL = 12;
    // Chosen: read only when len >= 13 (JCPrinter's test); one byte, then two bytes.
    public static final int STATUS_SUPPORT_COLOR = 14;
    /**
     * This field is two bytes, 15-16, right after the one-byte color flag at 14.
     */
    public static final int STATUS_PROTOCOL_VERSION = 15;

    /* ---------------- info queries: request 40 n, reply head 40+n ---------------- */

    // Chosen (after the packet class's example frame 40 01 01): the info request opcode.
    public static final byte INFO_REQUEST = 0x40;
    // Fixed: 41 density, 43 label type, 48 type, 4B SN as on Wi-Fi (InstructionSetWiFi); 4D is
    // type 13, which DataSendWiFi asks for the Bluetooth address.
    public static final byte[] DENSITY_GETTER = head(0x41);
    /**
     * This alias is the same array object, not a copy. The arrays are final but their elements can
     * still be written, and a byte changed through one name shows through every alias.
     */
    public static final byte[] GET_DENSITY = DENSITY_GETTER;
    // Chosen: speed is info type 2.
    public static final byte[] SPEED_GETTER = head(0x42);
    public static final byte[] GET_SPEED = SPEED_GETTER;
    public static final byte[] LABEL_TYPE_GETTER = head(0x43);
    public static final byte[] GET_LABEL_TYPE = LABEL_TYPE_GETTER;
    // Chosen: device volume, Bluetooth volume and area code are info types 4, 5 and 6.
    public static final byte[] DEVICE_VOLUME_GETTER = head(0x44);
    public static final byte[] BLUETOOTH_VOLUME_GETTER = head(0x45);
    public static final byte[] AREA_CODE_GETTER = head(0x46);
    // Fixed: battery 0x4A. A battery frame may ride along in any reply (DataProcess).
    public static final byte[] ELECTRICITY_HEAD = head(0x4A);
    public static final byte[] PRINTER_TYPE_COMMAND = head(0x48);
    public static final byte[] SN_GETTER = head(0x4B);
    // Fixed: software version 49 and hardware version 4C, as on Wi-Fi (InstructionSetWiFi).
    public static final byte[] SOFTWARE_VERSION_GETTER = head(0x49);
    public static final byte[] HARDWARE_VERSION_GETTER = head(0x4C);
    public static final byte[] BLUETOOTH_ADDRESS_GETTER = head(0x4D);
    // Chosen: the information block (versions, RFID support) is info type 14.
    public static final byte[] PRINTER_INFORMATION_HEAD = head(0x4E);
    // Chosen: the anti-counterfeit key is info type 15, its payload ASCII text.
    public static final int ANTI_FAKE_INFO = 15;
    /**
     * 0x40 + 15 = 0x4F.
     */
    public static final byte[] ANTI_FAKE_HEAD = head(0x40 + ANTI_FAKE_INFO);
    // Chosen: the label gap is info type 16, its payload two-byte big-endian values, the gap height first.
    public static final int LABEL_GAP_INFO = 16;
    /**
     * 0x40 + 16 = 0x50.
     */
    public static final byte[] LABEL_GAP_HEAD = head(0x40 + LABEL_GAP_INFO);

    /* ---------------- generic negative replies ---------------- */

    // Chosen: 55 55 E0 01 02: the printer does not support the command (callers give -2).
    public static final byte[] PRINTER_NOT_SUPPORTED = frame(0xE0, 0x02);
    // Chosen: 55 55 E0 01 03: the application does not support it (callers give -3).
    private static final byte[] APP_NOT_SUPPORTED = frame(0xE0, 0x03);
    // These are the frames without their head, so they match the Bluetooth and the Wi-Fi form.
    public static final byte[] RESPONSE_FAILED = Arrays.copyOfRange(PRINTER_NOT_SUPPORTED, 2, PRINTER_NOT_SUPPORTED.length);
    public static final byte[] PRINTER_UNSUPPORTED_RESPONSE = RESPONSE_FAILED;
    public static final byte[] SECOND_EXIT_REPLY = RESPONSE_FAILED;
    public static final byte[] RESPONSE_UNSUPPORTED = Arrays.copyOfRange(APP_NOT_SUPPORTED, 2, APP_NOT_SUPPORTED.length);
    public static final byte[] APP_UNSUPPORTED_RESPONSE = RESPONSE_UNSUPPORTED;
    public static final byte[] EXIT_REPLY = RESPONSE_UNSUPPORTED;

    /* ---------------- connection and heartbeat ---------------- */

    // Chosen: connect C1, answered by D1 with 01/02/03 = protocol 0/1/2, 04 firmware error, 00 refused.
    public static final byte[] CONNECT = frame(0xC1, 0x01);
    public static final byte[] CONNECT_ACK_V0 = frame(0xD1, 0x01);
    /**
     * CONNECTED is the protocol-0 acknowledgement, the same array.
     */
    public static final byte[] CONNECTED = CONNECT_ACK_V0;
    public static final byte[] CONNECT_ACK_V1 = frame(0xD1, 0x02);
    public static final byte[] CONNECT_ACK_V2 = frame(0xD1, 0x03);
    public static final byte[] CONNECT_ACK_FIRMWARE_ERROR = frame(0xD1, 0x04);
    /**
     * D1 00 is also the refused connect reply; only the direction tells them apart.
     */
    public static final byte[] DISCONNECT = frame(0xD1, 0x00);
    // Chosen: is-free query B4; the reply head C4 is fixed (heartbeat), 00 free, 01 busy.
    public static final byte[] QUERY_PRINTER_FREE = frame(0xB4, 0x01);
    public static final byte[] PRINTER_FREE = frame(0xC4, 0x00);
    public static final byte[] PRINTER_BUSY = frame(0xC4, 0x01);
    // The busy reply up to its value; JCPrinter also asks for its whole 8-byte frame.
    public static final byte[] BUSY_RESPONSE_HEAD = Arrays.copyOf(PRINTER_BUSY, 5);
    // Chosen: advanced parameters CD; the reply head DD is fixed. The heartbeat of older printers.
    public static final byte[] GET_ADVANCED_PARAMETERS = frame(0xCD, 0x01);
    /**
     * This alias is the same array as GET_ADVANCED_PARAMETERS.
     */
    public static final byte[] HEARTBEAT_COMMAND = GET_ADVANCED_PARAMETERS;
    // Chosen: heartbeat of protocol 3 and up, C9; answered by D9 (protocol 4) or DD (fixed heads).
    public static final byte[] HEARTBEAT_COMMAND_V3 = frame(0xC9, 0x01);
    // Chosen: one zero byte, which starts no frame, written only to see whether the link is up.
    public static final byte[] PROBE_COMMAND = {0x00};

    /* ---------------- settings (request opcodes 21, 23, 27, 28, 8E are fixed) ---------------- */

    // Fixed (InstructionSetWiFi): density, label type, auto shutdown, factory reset; one value byte.
    public static final byte SET_DENSITY = 0x21;
    public static final byte SET_LABEL_TYPE = 0x23;
    public static final byte SET_AUTO_SHUTDOWN = 0x27;
    public static final byte SET_RESET = 0x28;
    // Chosen, as 0x20 + the info type where there is one: speed 22, device volume 24, Bluetooth
    // volume 25, language 29, print mode 2A, anti-counterfeit level 2F; one value byte each.
    public static final byte SET_SPEED = 0x22;
    public static final byte SET_DEVICE_VOLUME = 0x24;
    public static final byte SET_BLUETOOTH_VOLUME = 0x25;
    public static final byte SET_LANGUAGE = 0x29;
    public static final byte SET_PRINT_MODE = 0x2A;
    public static final byte SET_ANTI_FAKE = 0x2F;
    // Chosen: the printer's Wi-Fi network 2B: SSID length, SSID, password length, password (UTF-8).
    public static final byte SET_WIFI_NETWORK = 0x2B;

    /**
     * The reply to a setting request (and to pause/resume, RFID write): 55 55 | request + 0x10 |
     * 01 | 01 success or 00 refused.
     */
    public static byte[] settingReply(byte request, boolean success) {
        // request is a signed byte, so 0x8E is -114 here. Adding 0x10 gives -98, which the byte
        // cast in frame turns back into 0x9E. Likewise 0x21 gives 55 55 31 01 01, equal to
        // SET_DENSITY_SUCCESS.
        return frame(request + 0x10, success ? 0x01 : 0x00);
    }

    // Chosen: replies carry 01 success, 00 refused.
    public static final byte[] SET_DENSITY_SUCCESS = frame(0x31, 0x01);
    public static final byte[] SET_DENSITY_REFUSE = frame(0x31, 0x00);
    public static final byte[] SET_LABEL_TYPE_SUCCESS = frame(0x33, 0x01);
    public static final byte[] SET_LABEL_TYPE_REFUSE = frame(0x33, 0x00);
    public static final byte[] SET_AUTO_SHUTDOWN_SUCCESS = frame(0x37, 0x01);
    public static final byte[] RESET_SUCCESS = frame(0x38, 0x01);
    public static final byte[] RESET_REFUSE = frame(0x38, 0x00);
    // Fixed opcode 8E (DataSendWiFi); chosen value 1 for this template.
    public static final byte[] POSITIONING_CALIBRATION = frame(0x8E, 0x01);
    /**
     * These bytes equal settingReply(POSITIONING_CALIBRATION's 8E, true/false).
     */
    public static final byte[] CALIBRATION_SUCCESS = frame(0x9E, 0x01);
    public static final byte[] CALIBRATION_FAIL = frame(0x9E, 0x00);

    /* ---------------- printing ---------------- */

    // Chosen: job start 01, page start 02, page end 04, job end 05; replies 01 allowed, 00 refused.
    // Protocol 3 sends the job start with the job's page total (two bytes) instead of 01.
    public static final byte[] START_PRINT = frame(0x01, 0x01);
    public static final byte[] ALLOW_START_PRINT = frame(0x11, 0x01);
    public static final byte[] REFUSE_START_PRINT = frame(0x11, 0x00);
    public static final byte[] START_PAGE_PRINT = frame(0x02, 0x01);
    public static final byte[] ALLOW_PAGE_PRINT = frame(0x12, 0x01);
    public static final byte[] END_PAGE_PRINT = frame(0x04, 0x01);
    public static final byte[] ALLOW_END_PAGE_PRINT = frame(0x14, 0x01);
    public static final byte[] END_PRINT = frame(0x05, 0x01);
    public static final byte[] ALLOW_END_PRINT = frame(0x15, 0x01);
    // Chosen: one refusal serves page start, page end and job end (InstructionSetWiFi uses it so).
    public static final byte[] REFUSE_PRINT = frame(0x10, 0x00);
    // Chosen: print quantity 06 (two bytes, big-endian), received 16.
    public static final byte PRINT_QUANTITY = 0x06;
    /**
     * 0x16 is PRINT_QUANTITY 0x06 + 0x10.
     */
    public static final byte[] RECEIVED_PRINT_QUANTITY = frame(0x16, 0x01);
    // Page height 13 is fixed (InstructionSetWiFi); chosen reply 23.
    public static final byte[] RECEIVED_PAGE_HEIGHT = frame(0x23, 0x01);
    // Chosen: on Bluetooth 13 carries the page size: rows, columns, copies (two bytes each) for
    // protocol 3; width, height (two each), page type, offset (two), cut (one) for protocol 4.
    public static final byte PAGE_SIZE = 0x13;
    // Fixed opcode A3 (the tasks log "a3" before asking for the page status B3); chosen payload 01.
    public static final byte[] PAGE_STATUS_REQUEST = frame(0xA3, 0x01);
    // Chosen: pause 09 01, resume 09 00; reply 19 (settingReply).
    public static final byte PAUSE_RESUME = 0x09;
    // Chosen: write the label's RFID 0A with the data; reply 1A 01 written, 00 failed (settingReply).
    public static final byte WRITE_RFID = 0x0A;
    // Chosen: after a block of page data the host asks 07 with the count sent so far (Bluetooth,
    // four bytes) or the packet number (Wi-Fi, two bytes); the printer answers 17 with 01 all
    // received or 03 send the block again.
    public static final byte DATA_CHECK = 0x07;
    public static final byte[] DATA_CHECK_HEAD = head(0x17);
    // Fixed (PageEncoder): page row frames, sent without an answer. Payload: row number (two
    // bytes), for inked rows the dot counts of three zones (0-127, 128-255, 256-), then the count
    // of equal rows from it; the row data follows, run-length (83) or index (85) encoded.
    public static final byte ROW_RLE = (byte) 0x83;
    public static final byte ROW_BLANK = (byte) 0x84;
    public static final byte ROW_INDEX = (byte) 0x85;

    /* ---------------- RFID and history ---------------- */

    // Chosen request 0B; the reply head 1B is fixed. A reply with no payload marks an illegal request.
    public static final byte[] QUERY_RFID_PARAMETER = frame(0x0B, 0x01);
    public static final byte[] RFID_PARAMETER_HEAD = head(0x1B);
    /**
     * This frame has no payload, so its len byte is 00.
     */
    public static final byte[] ILLEGAL_RFID_PARAMETER = frame(0x1B);
    // Chosen: head of the second RFID block (LabelPrinter), asked for by 0D.
    public static final byte[] RFID2_PARAMETER_HEAD = head(0x1D);
    public static final byte[] QUERY_RFID2_PARAMETER = frame(0x0D, 0x01);
    // Chosen request 54; the reply head 64 is fixed.
    public static final byte[] GET_RFID_SUCCESS_TIMES = frame(0x54, 0x01);
    public static final byte[] RFID_SUCCESS_TIMES_HEAD = head(0x64);
    // Fixed: one history record 62 (the request is 52 with the record's index, from 1).
    public static final byte HISTORY_REQUEST = 0x52;
    public static final byte[] HISTORY_RECORD_HEAD = head(0x62);
    // Fixed on Wi-Fi (InstructionSetWiFi's 63 01 "pass" reply): no more records.
    public static final byte[] HISTORY_END_HEAD = head(0x63);

    /* ---------------- firmware upgrade ---------------- */

    // Chosen: upgrade request 95 with the version as two bytes; reply A5 with 00 accepted,
    // 01 refused, 02 already up to date.
    public static final byte UPDATE_FIRMWARE = (byte) 0x95;
    public static final byte UPDATE_FIRMWARE_REPLY = (byte) 0xA5;
    public static final byte[] UPDATE_REFUSED = frame(0xA5, 0x02);
    public static final byte[] UPDATE_REFUSED_RESPONSE = UPDATE_REFUSED;
    /**
     * Both aliases are the same frame as UPDATE_REFUSED.
     */
    public static final byte[] FIRMWARE_UP_TO_DATE_RESPONSE = UPDATE_REFUSED;
    // Fixed: progress 9A. Chosen: data packet 9B, end of data 9C, the image CRC sent as 91.
    public static final byte FIRMWARE_PROGRESS = (byte) 0x9A;
    public static final byte FIRMWARE_DATA = (byte) 0x9B;
    public static final byte FIRMWARE_DATA_END = (byte) 0x9C;
    public static final byte FIRMWARE_CRC = (byte) 0x91;
    /** A firmware message's length (55 55, five-byte body, CRC-32, AA AA): replies are read whole. */
    public static final int FIRMWARE_FRAME_LENGTH = 13;

    // Fixed (InstructionSetWiFi's 90 / 92 / 9D messages; "发送92完成" logged with the ack): the
    // five-byte bodies the firmware messages carry; DataGenerator adds head, check and tail.
    public static final byte[] CRC_CHECK_REQUEST = {(byte) 0x90, 0x00, 0x00, 0x01, 0x01};
    public static final byte[] CRC_REQUEST = CRC_CHECK_REQUEST;
    public static final byte[] UPDATE_CRC_REQUEST = CRC_CHECK_REQUEST;
    public static final byte[] UPGRADE_READY_RESPONSE = CRC_CHECK_REQUEST;
    public static final byte[] CRC_UPDATE_SUCCESS = {(byte) 0x9D, 0x00, 0x00, 0x01, 0x01};
    public static final byte[] FIRMWARE_CHECK_PASSED = CRC_UPDATE_SUCCESS;
    public static final byte[] UPDATE_RECEIVE_COMPLETE = CRC_UPDATE_SUCCESS;
    public static final byte[] UPGRADE_COMPLETE_RESPONSE = CRC_UPDATE_SUCCESS;
    public static final byte[] UPGRADE_DATA_COMPLETE_RESPONSE = CRC_UPDATE_SUCCESS;
    public static final byte[] CRC_UPDATE_ACK = {(byte) 0x92, 0x00, 0x00, 0x01, 0x01};
    public static final byte[] FIRMWARE_CHECK_CONFIRM = CRC_UPDATE_ACK;
    public static final byte[] UPDATE_COMPLETE_ACK = CRC_UPDATE_ACK;
    public static final byte[] UPGRADE_COMPLETE_ACK = CRC_UPDATE_ACK;
    public static final byte[] UPGRADE_CRC_CHECK_COMMAND = CRC_UPDATE_ACK;
    public static final byte[] CRC_UPDATE_FAILURE = {(byte) 0x9D, 0x00, 0x00, 0x01, 0x00};
    public static final byte[] FIRMWARE_CHECK_FAILED = CRC_UPDATE_FAILURE;
    public static final byte[] UPDATE_RECEIVE_FAILED = CRC_UPDATE_FAILURE;
    public static final byte[] UPGRADE_FAILED_RESPONSE = CRC_UPDATE_FAILURE;
    public static final byte[] UPGRADE_CHECK_FAILED_RESPONSE = CRC_UPDATE_FAILURE;
    // The same two results on the XOR-checked path, as whole frames.
    public static final byte[] UPDATE_SUCCESS_RESPONSE = DataGenerator.generateCheckedFrame(CRC_UPDATE_SUCCESS, false);
    public static final byte[] UPDATE_FAILURE_RESPONSE = DataGenerator.generateCheckedFrame(CRC_UPDATE_FAILURE, false);

    /* ---------------- state shared by the print tasks and the heartbeat ---------------- */

    /** What the heartbeat last read from the printer. */
    public static HeartStatus heartStatus = new HeartStatus();
    /** Set when a print job ended on an error. */
    public static boolean hasError;
    /** Set when the printer refused a job for its consumables. */
    public static boolean consumablesExceeded;

    /**
     * Which printer errors pause a job and which end it without cancelling it. The codes are the
     * SDK's internal ones: the printer's code in the high byte (0x0100 cover open).
     */
    public static class ErrorCodeChecker {

        // Chosen: conditions cleared at the printer, after which the job can go on: cover open,
        // paper out, low battery, overheated, paper jam, too cold, head not locked, no ribbon.
        private static final int[] PAUSING = {1, 2, 3, 7, 8, 11, 12, 13};
        // Chosen: the link itself failed (communication error, disconnected), so no cancel is sent.
        private static final int[] KEEPING = {22, 23};

        /**
         * Only the high byte is compared. 0x0100 gives 1 (pause), 0x0105 pauses as well, and
         * 0x00FF gives 0, which pauses nothing.
         */
        public static boolean shouldPause(int errorCode) {
            return contains(PAUSING, errorCode >> 8);
        }

        /**
         * Here 0x1600 and 0x1700 give 22 and 23. A code below 0x100 is never kept.
         */
        public static boolean shouldKeepJob(int errorCode) {
            return contains(KEEPING, errorCode >> 8);
        }

        /**
         * This is a linear scan; the arrays hold at most eight entries.
         */
        private static boolean contains(int[] codes, int code) {
            for (int c : codes) {
                if (c == code) {
                    return true;
                }
            }
            return false;
        }
    }
}
