package com.melbebex.www.jcprintersdk;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The dot payloads of PageEncoder's row instructions: 0x83 (RLE) and 0x85 (index).
 */
public class PageDataCodec {

    /**
     * RLE form of a row with few dots: one {@code startHi startLo length} triple per run of
     * adjacent dots, in position order.
     *
     * @param dots the row's printed dots, in position order
     */
    public static byte[] encodeRle(List<PageEncoder.BitEntry> dots) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < dots.size()) {
            int start = dots.get(i).getPosition();
            int length = 1;
            // A run ends at the first gap or at 255, the most the length byte holds; a longer run
            // goes on in a new triple. E.g. positions 10, 11, 12, 20 give 00 0A 03 00 14 01.
            while (i + length < dots.size() && length < 255
                    && dots.get(i + length).getPosition() == start + length) {
                length++;
            }
            out.write(start >> 8);
            out.write(start);
            out.write(length);
            i += length;
        }
        // An empty list gives an empty array.
        return out.toByteArray();
    }

    /**
     * Index form of a whole row: one bit per position, highest bit first, set where the position is
     * a dot (value 0); the same bits as the packed row.
     *
     * @param allPositions every position of the row, in order, valued 0 (dot) or 255 (blank)
     */
    public static byte[] encodeIndex(List<PageEncoder.BitEntry> allPositions) {
        // Rounded up: 10 positions take 2 bytes, the last 6 bits left 0.
        byte[] bits = new byte[(allPositions.size() + 7) / 8];
        for (int i = 0; i < allPositions.size(); i++) {
            if (allPositions.get(i).getValue() == 0) {
                bits[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return bits;
    }
}
