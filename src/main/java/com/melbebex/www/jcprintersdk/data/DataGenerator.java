package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Builds the Bluetooth frames: 55 55 | cmd | len | payload | xor | AA AA, and the firmware
 * messages, whose five-byte body is followed by one XOR byte or by a four-byte CRC-32.
 */
public class DataGenerator {

    /** Firmware bytes carried by one data packet; the printer counts received packets. */
    private static final int FIRMWARE_PACKET_LENGTH = 200;

    /**
     * A frame for the command and payload.
     */
    public static byte[] generateFrame(byte cmd, byte... payload) {
        return new NiimbotSppPacket(cmd, payload).toBytes();
    }

    /**
     * The request for one piece of printer information; the printer answers with head 0x40+type.
     */
    public static byte[] generateGetPrinterInfoType(int type) {
        return generateFrame(CommandConstants.INFO_REQUEST, (byte) type);
    }

    /**
     * The error report the printer sends for the error code (55 55 DB 01 code ...).
     */
    public static byte[] generateAbnormalResponse(int code) {
        return generateFrame(CommandConstants.ERROR_STATUS_HEADER[2], (byte) code);
    }

    /**
     * The upgrade request for a firmware version such as "3.28" (major and minor, one byte each);
     * null when the version is not of that form.
     *
     * @param wifi the Wi-Fi form (57 46 and the phone's IP byte) instead of the Bluetooth one
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean wifi, String version) {
        if (version == null) {
            return null;
        }
        // Trimmed first, so surrounding spaces pass. split drops trailing empty parts, so "3."
        // gives one part and, like "3" or "3.28.1", returns null.
        String[] parts = version.trim().split("\\.");
        if (parts.length != 2) {
            return null;
        }
        int major;
        int minor;
        try {
            major = Integer.parseInt(parts[0]);
            minor = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        // Each part must fit one unsigned byte: "3.28" becomes 03 1C, while "3.256" or "-1.2"
        // returns null rather than wrapping.
        if (major < 0 || major > 255 || minor < 0 || minor > 255) {
            return null;
        }
        byte[] frame = generateFrame(CommandConstants.UPDATE_FIRMWARE, (byte) major, (byte) minor);
        // The Wi-Fi form is the finished Bluetooth frame passed through InstructionSetWiFi, so
        // both carry the same command and payload.
        return wifi ? InstructionSetWiFi.getInstance().bytesDataProcessing(frame) : frame;
    }

    /**
     * The printer's answer to the upgrade request: 0 accepted, 1 refused.
     *
     * @param wifi the Wi-Fi form of the reply (57 46 head)
     */
    public static byte[] generateUpdateFirmwareInstructionCheck(int status, boolean wifi) {
        byte[] frame = generateFrame(CommandConstants.UPDATE_FIRMWARE_REPLY, (byte) status);
        if (wifi) {
            // Only the two head bytes change; command, length, payload, check and tail stay as
            // generateFrame built them.
            frame[0] = InstructionSetWiFi.FRAME_HEADER;
            frame[1] = InstructionSetWiFi.FRAME_HEADER_TAIL;
        }
        return frame;
    }

    /**
     * A firmware message: 55 55 | body | check | AA AA, the check being a CRC-32 of the body (four
     * bytes) or its XOR (one byte).
     */
    public static byte[] generateCheckedFrame(byte[] body, boolean crc) {
        byte[] check;
        if (crc) {
            check = generateCyclicRedundancyCheckInstruction(body);
        } else {
            // The one-byte check is the XOR of every body byte; an empty body gives 00.
            byte xor = 0;
            for (byte b : body) {
                xor ^= b;
            }
            check = new byte[]{xor};
        }
        // Two head bytes, the body, the check and two tail bytes: a five-byte body makes 13 bytes
        // with the CRC and 10 with the XOR.
        byte[] out = new byte[body.length + check.length + 4];
        out[0] = 0x55;
        out[1] = 0x55;
        System.arraycopy(body, 0, out, 2, body.length);
        System.arraycopy(check, 0, out, 2 + body.length, check.length);
        out[out.length - 2] = (byte) 0xAA;
        out[out.length - 1] = (byte) 0xAA;
        return out;
    }

    /**
     * The CRC-checked frame of a five-byte firmware message body (CommandConstants.CRC_*).
     */
    public static byte[] generateCyclicRedundancyCheck(byte[] body) {
        return generateCheckedFrame(body, true);
    }

    /**
     * The four check bytes of a CRC-checked frame: CRC-32 of the bytes, big-endian.
     */
    public static byte[] generateCyclicRedundancyCheckInstruction(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // getValue holds the unsigned 32-bit CRC in a long. The int cast keeps those 32 bits, so a
        // CRC above 7FFFFFFF turns negative but its bytes are unchanged.
        return ByteUtil.int2ByteArray((int) crc32.getValue());
    }

    /**
     * The message that hands the image's CRC (eight hex digits) to the printer.
     */
    public static byte[] generateCyclicRedundancyCheckSendInstruction(String crc) {
        // Parsed as a long because eight hex digits above 7FFFFFFF overflow Integer.parseInt:
        // "FFFFFFFF" gives 4294967295, then -1 as an int. A null or non-hex string throws.
        byte[] value = ByteUtil.int2ByteArray((int) Long.parseLong(crc.trim(), 16));
        byte[] body = {CommandConstants.FIRMWARE_CRC, value[0], value[1], value[2], value[3]};
        return generateCyclicRedundancyCheck(body);
    }

    /**
     * The CRC of a firmware image as eight upper-case hex digits, to compare with the one the image
     * came with.
     */
    public static String generateCyclicRedundancyCheckValue(byte[] firmware) {
        CRC32 crc32 = new CRC32();
        crc32.update(firmware);
        // %08X keeps leading zeros, so a CRC of 0x1234 gives "00001234", the eight digits the send
        // instruction parses.
        return String.format("%08X", crc32.getValue());
    }

    /**
     * The next packet of the XOR-checked upgrade, built from the printer's last progress frame.
     *
     * @param last 1 when the whole image was taken: the end-of-data message instead of data
     */
    public static List<Byte> generateSendInstructionWithBbc(byte[] reply, int last, byte[] firmware, int length) {
        return firmwarePacket(reply, last, firmware, length, false);
    }

    /**
     * The next packet of the CRC-checked upgrade, built from the printer's last progress frame.
     */
    public static List<Byte> generateSendInstructionWithCrc(byte[] reply, int last, byte[] firmware, int length) {
        return firmwarePacket(reply, last, firmware, length, true);
    }

    /**
     * The progress frame 55 55 9A n n ... says how many packets the printer holds (n, big-endian);
     * packet n carries the image from n * 200: 9B n n len data. After the last one, 9C n n 00 00.
     */
    private static List<Byte> firmwarePacket(byte[] reply, int last, byte[] firmware, int length, boolean crc) {
        // The progress frame must start the reply. Bytes 3 and 4 are the packet count n, high byte
        // first, and the next message echoes them.
        byte hi = reply[3];
        byte lo = reply[4];
        byte[] body;
        if (last == 1) {
            body = new byte[]{CommandConstants.FIRMWARE_DATA_END, hi, lo, 0, 0};
        } else {
            // Packet n starts at n * 200: the n bytes 01 02 give 258 and an offset of 51600.
            int start = (ByteUtil.byte2int(hi) * 256 + ByteUtil.byte2int(lo)) * FIRMWARE_PACKET_LENGTH;
            // The last packet can be short, and one past the end carries no data. count runs from
            // 0 to 200 and fits the length byte. The firmware array must hold length bytes or the
            // copy throws.
            int count = Math.max(0, Math.min(FIRMWARE_PACKET_LENGTH, length - start));
            body = new byte[4 + count];
            body[0] = CommandConstants.FIRMWARE_DATA;
            body[1] = hi;
            body[2] = lo;
            body[3] = (byte) count;
            System.arraycopy(firmware, start, body, 4, count);
        }
        byte[] frame = generateCheckedFrame(body, crc);
        List<Byte> list = new ArrayList<>(frame.length);
        for (byte b : frame) {
            list.add(b);
        }
        return list;
    }
}
