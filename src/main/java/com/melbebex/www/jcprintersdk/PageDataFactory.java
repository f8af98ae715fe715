package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts a page of packed 1-bit rows into the line frames the protocol-V3 print tasks send.
 * <p>
 * Each line is one Bluetooth frame {@code 55 55 | cmd | len | payload | xor | AA AA} (xor over cmd,
 * len and payload) and stands for {@code count} identical rows from row {@code rowHi rowLo}, with
 * the row layouts PageEncoder sends over Wi-Fi:
 * <ul>
 * <li>0x84 blank rows: {@code rowHi rowLo count};</li>
 * <li>0x85 rows with dots: {@code rowHi rowLo zoneLo zoneMid zoneHi count bits[widthByte]}, the zone
 * bytes counting the dots at positions 0-127, 128-255 and 256 up, and the bits being the row as
 * given (highest bit first, 1 = dot).</li>
 * </ul>
 */
public class PageDataFactory {
    private static final byte BLANK_ROWS = (byte) 0x84;
    private static final byte DOT_ROWS = (byte) 0x85;

    /**
     * @param data        the rows, widthByte bytes each, highest bit first, 1 = dot
     * @param widthByte   bytes per row
     * @param height      rows
     * @param packetSize  rows per block (the last block holds what is left); the printer confirms
     *                    each block by its row count
     * @param packetLimit the most identical rows one line may stand for (1: a line per row; at most
     *                    255, the count byte)
     * @param f1          not used by this encoding (kept for the task's parsePageData)
     * @param f2          not used by this encoding (kept for the task's parsePageData)
     */
    public static PageData create(byte[] data, int widthByte, int height, int packetSize, int packetLimit, boolean f1, boolean f2) {
        PageData page = new PageData();
        page.pageHeight = height;
        page.pageWidth = widthByte * 8;
        // packetSize 0 or below puts the whole page in one block; height 0 gives no blocks.
        int blockRows = packetSize > 0 ? packetSize : Math.max(height, 1);
        // Clamped to 1..255: the count byte holds at most 255, and any limit below 1 still sends
        // each row once.
        int maxRun = Math.min(255, Math.max(1, packetLimit));
        List<PageData.LineBlock> blocks = new ArrayList<>();
        for (int start = 0; start < height; start += blockRows) {
            int end = Math.min(height, start + blockRows);
            List<PageData.LineData> lines = new ArrayList<>();
            int row = start;
            while (row < end) {
                byte[] bits = Arrays.copyOfRange(data, row * widthByte, (row + 1) * widthByte);
                int count = 1;
                // A run never crosses a block end, so each block's lines stand for exactly its
                // rows. E.g. height 10, packetSize 4: blocks of rows 0-3, 4-7, 8-9.
                while (row + count < end && count < maxRun
                        && Arrays.equals(bits, Arrays.copyOfRange(data, (row + count) * widthByte, (row + count + 1) * widthByte))) {
                    count++;
                }
                lines.add(new PageData.LineData(row, lineFrame(row, count, bits)));
                row += count;
            }
            blocks.add(new PageData.LineBlock(lines.toArray(new PageData.LineData[0])));
        }
        page.lineBlocks = blocks.toArray(new PageData.LineBlock[0]);
        return page;
    }

    private static byte[] lineFrame(int row, int count, byte[] bits) {
        int[] zones = new int[3];
        for (int i = 0; i < bits.length * 8; i++) {
            if ((bits[i / 8] >> (7 - i % 8) & 1) == 1) {
                // Every dot from position 256 on counts in the third zone. E.g. a 48-byte row has
                // 384 positions, 128 per zone.
                zones[Math.min(i / 128, 2)]++;
            }
        }
        byte[] payload;
        byte cmd;
        // A row without dots goes as 0x84 with no bits at all.
        if (zones[0] + zones[1] + zones[2] == 0) {
            cmd = BLANK_ROWS;
            payload = new byte[]{(byte) (row >> 8), (byte) row, (byte) count};
        } else {
            cmd = DOT_ROWS;
            payload = new byte[6 + bits.length];
            payload[0] = (byte) (row >> 8);
            payload[1] = (byte) row;
            payload[2] = (byte) zones[0];
            payload[3] = (byte) zones[1];
            payload[4] = (byte) zones[2];
            payload[5] = (byte) count;
            System.arraycopy(bits, 0, payload, 6, bits.length);
        }
        // Seven bytes beyond the payload: two header bytes, cmd, len, xor and two trailer bytes.
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = cmd;
        // The length is one byte, so the payload, 6 + widthByte for dot rows, must stay under 256:
        // widthByte at most 249.
        frame[3] = (byte) payload.length;
        // The checksum covers cmd, len and payload only. E.g. three blank rows from row 0: 55 55
        // 84 03 00 00 03 84 AA AA, since 84^03^00^00^03 = 84.
        byte xor = (byte) (cmd ^ payload.length);
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = payload[i];
            xor ^= payload[i];
        }
        frame[4 + payload.length] = xor;
        frame[5 + payload.length] = (byte) 0xAA;
        frame[6 + payload.length] = (byte) 0xAA;
        return frame;
    }
}
