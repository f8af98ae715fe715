package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;

import java.nio.charset.StandardCharsets;

/**
 * Reads the printer's status block (head 55 55 B5, at index) and configuration block (head
 * CommandConstants.PRINTER_CONFIG_HEAD). The status offsets are in CommandConstants.
 */
public class ByteResolveUtil {

    /**
     * Big-endian, high byte first: 02 50 reads as 592.
     */
    private static int u16(byte[] bytes, int at) {
        return ByteUtil.byte2int(bytes[at]) << 8 | ByteUtil.byte2int(bytes[at + 1]);
    }

    /** 0 single colour; above 0 the printer also prints a second colour. */
    public static int resloveSupportColor(byte[] status, int index) {
        // index is where the status head starts, and every offset counts from it.
        return ByteUtil.byte2int(status[index + CommandConstants.STATUS_SUPPORT_COLOR]);
    }

    public static int resloveProtocolVersion(byte[] status, int index) {
        return u16(status, index + CommandConstants.STATUS_PROTOCOL_VERSION);
    }

    /** Bytes the printer buffers for a single-colour job. */
    public static int resloveSingleColorMaxCacheSize(byte[] status, int index) {
        return u16(status, index + CommandConstants.STATUS_SINGLE_COLOR_CACHE);
    }

    /** Bytes the printer takes in at once. */
    public static int reslovePacketSize(byte[] status, int index) {
        return u16(status, index + CommandConstants.STATUS_PACKET_SIZE);
    }

    /** Bytes per write. */
    public static int resloveSendPacketLength(byte[] status, int index) {
        return u16(status, index + CommandConstants.STATUS_SEND_PACKET_LENGTH);
    }

    /** Milliseconds between writes. */
    public static int reslovePacketInterval(byte[] status, int index) {
        return u16(status, index + CommandConstants.STATUS_PACKET_INTERVAL);
    }

    /** Bytes the printer buffers for a two-colour job. */
    public static int resloveDoubleColorMaxCacheSize(byte[] status, int index) {
        return u16(status, index + CommandConstants.STATUS_DOUBLE_COLOR_CACHE);
    }

    /**
     * The configuration block's payload: print width in dots (two bytes), dpi (two bytes), head
     * position (1 left, 2 both, 3 right), auto-close max and min, speed max and min, then eight
     * texts, each a length byte and ASCII: styles, label types, languages, model, voice, RFID,
     * cutter, super RFID. Null when the block is cut short.
     */
    public static ConfigBean reslovePrinterConfig(byte[] config, int index) {
        try {
            // The byte at index + 3 is the payload length, counted from index + 4. The whole
            // payload must lie inside the array.
            int end = index + 4 + ByteUtil.byte2int(config[index + 3]);
            if (end > config.length) {
                return null;
            }
            int at = index + 4;
            ConfigBean bean = new ConfigBean();
            bean.printerWidth = u16(config, at);
            bean.printerDpi = u16(config, at + 2);
            bean.printerPosition = ByteUtil.byte2int(config[at + 4]);
            // Each pair is max then min, in the order the class comment lists.
            bean.supportAutoClose = new int[]{ByteUtil.byte2int(config[at + 5]), ByteUtil.byte2int(config[at + 6])};
            bean.speed = new int[]{ByteUtil.byte2int(config[at + 7]), ByteUtil.byte2int(config[at + 8])};
            at += 9;
            String[] texts = new String[8];
            for (int i = 0; i < texts.length; i++) {
                int length = ByteUtil.byte2int(config[at]);
                // A text running past the declared payload length ends the parse, even if the
                // array holds more bytes.
                if (at + 1 + length > end) {
                    return null;
                }
                texts[i] = new String(config, at + 1, length, StandardCharsets.US_ASCII);
                at += 1 + length;
            }
            bean.styleSupport = texts[0];
            bean.lableType = texts[1];
            bean.language = texts[2];
            bean.printerModel = texts[3];
            bean.voiceSupport = texts[4];
            bean.rfidSupport = texts[5];
            bean.slicer = texts[6];
            bean.superRfid = texts[7];
            return bean;
        } catch (IndexOutOfBoundsException e) {
            // Any read past the end of the array, such as a block cut before its length byte, ends
            // here as null.
            return null;
        }
    }
}
