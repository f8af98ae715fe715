package com.melbebex.www.jcprintersdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Byte conversions used by the frame builders, the reply parsers and the logs.
 */
public class ByteUtil {

    /** The byte as an unsigned value, 0 to 255. */
    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    /** Big-endian unsigned value of up to four bytes. */
    public static int byteArray2Int(byte[] bytes) {
        // More than four bytes shifts the first ones out, so only the last four count. For
        // example, 01 00 gives 256.
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | byte2int(b);
        }
        return value;
    }

    /** Big-endian: [3] is the lowest byte. */
    public static byte[] int2ByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Each byte as eight '0'/'1' characters, highest bit first. */
    public static String toBinaryString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 8);
        for (byte b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                // b >> bit sign-extends, but & 1 keeps only the bit asked for.
                sb.append((b >> bit & 1) == 1 ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /** Each byte as its unsigned value. */
    public static List<Integer> toUnsignedInts(byte[] bytes) {
        List<Integer> values = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            values.add(byte2int(b));
        }
        return values;
    }

    /** Upper-case hex with no separator, e.g. "55AA". */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For a byte, %02X prints its unsigned value, so -1 gives FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Hex for logs: bytes separated by spaces, "null" for no array. */
    public static String toHexLog(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /** An RFID EPC as hex text. */
    public static String convertRFIDBytesToString(byte[] bytes) {
        return toHex(bytes);
    }

    /** Hex text of an RFID EPC back to its bytes. */
    public static byte[] convertRFIDStringToBytes(String hex) {
        // An odd length drops the last character. A pair that is not hex makes parseInt throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
