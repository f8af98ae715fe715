package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PageEncoderTest {

    @Test
    public void everyRowReachesAPageEvenAtABlockStart() {
        // 1 row: the image's last row is also a block's first.
        assertEquals(1, PageEncoder.buildPages(new byte[]{(byte) 0xFF}, 1, 1).size());
        // 201 identical rows: 200 in one instruction of the first page, the last row alone.
        byte[] rows = new byte[201];
        // 201 rows of one byte each: the last row opens a new block and must still reach a second
        // page, alone in one instruction.
        java.util.Arrays.fill(rows, (byte) 0x0F);
        java.util.List<java.util.List<java.util.List<Byte>>> pages = PageEncoder.buildPages(rows, 1, 201);
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(1).size());
    }
}
