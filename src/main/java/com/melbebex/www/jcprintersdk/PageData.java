package com.melbebex.www.jcprintersdk;

/**
 * One page ready to send: its size, its rows cut into blocks of line frames, and what the page
 * reports when printed.
 */
public class PageData {
    /**
     * Rows (dot lines along the feed).
     */
    public int pageHeight;
    /**
     * Dots across each row.
     */
    public int pageWidth;
    /**
     * The rows in blocks; the printer confirms each block before the next one goes out.
     */
    public LineBlock[] lineBlocks;
    /**
     * Rotation of the page as drawn: 0, 90, 180 or 270.
     */
    public int rotation;
    /**
     * Ribbon (carbon) length this page uses, in millimetres, for an unrotated page.
     */
    public double carbonUsed;
    /**
     * Ribbon length this page uses when it is rotated by 90 or 270 degrees.
     */
    public double rotatedCarbonUsed;
    /**
     * Whether the printer should cut after this page.
     */
    public boolean cut;

    /**
     * The line frames of one block.
     */
    public static class LineBlock {
        /**
         * In row order; together they cover the block's rows, which is the count the printer
         * confirms.
         */
        public LineData[] lines;

        /**
         * Keeps the array given; it is not copied.
         */
        public LineBlock(LineData[] lines) {
            this.lines = lines;
        }
    }

    /**
     * One line frame, written to the printer as is.
     */
    public static class LineData {
        /**
         * First row the frame stands for.
         */
        public int lineIndex;
        /**
         * The whole frame, from the 55 55 header through checksum to the AA AA trailer.
         */
        public byte[] bytes;

        public LineData(int lineIndex, byte[] bytes) {
            this.lineIndex = lineIndex;
            this.bytes = bytes;
        }
    }
}
