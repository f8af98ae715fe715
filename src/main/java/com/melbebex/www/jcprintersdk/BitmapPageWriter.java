/*
 * Contract for a page writer: write a bitmap with its rotation and page count, or write a region.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 位图页写入接口
 * */

public interface BitmapPageWriter {
    void writeBitmap(int pageCount, int rotate, Bitmap bitmap) throws IOException, InterruptedException;
    void writeRegion(int region, int pageCount) throws IOException;
}
