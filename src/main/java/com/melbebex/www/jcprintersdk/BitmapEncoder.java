/*
 * Packs a bitmap into 1-bit rows and encodes byte rows as run-length hex text. packBitmap turns
 * each pixel into one bit through toGrayLevel. encodeRows writes each row's nibbles as hex
 * characters, shortens repeated characters through writeRun, writes ':' for a row equal to the one
 * before, and ends a row early with ',' when only zero bytes remain. The methods keep no state,
 * and neither packing method calls the other.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapEncoder {

    /**
     * 写入重复次数前缀（z 表示400，102之后表示20的倍数，70之后表示余数）及字符，返回新的下标
     */
    public int writeRun(byte ch, int runStart, byte[] temp, int pointer){
        // runStart is split into multiples of 400, then multiples of 20, then a remainder. For
        // 445: t=1, v=45, x=2, y=5, so the bytes are 'z', 104, 75 and then ch, and pointer
        // advances by 4. A count of 0 writes ch alone. encodeRows passes 0 for a lone character
        // and 2 or more for a run.
        int t = runStart/400;
        int v = runStart%400;
        int x = v/20;
        int y = v%20;
        for (int i=0;i<t;i++){
            temp[pointer] = 'z';
            pointer++;
        }
        if(x>0){
            temp[pointer]=(byte)(x+102);
            pointer++;
        }
        if(y>0){
            temp[pointer]=(byte)(y+70);
            pointer++;
        }
        temp[pointer]=ch;
        return ++pointer;
    }

    /**
     * Returns the number of bytes written to tem, and tem must be large enough to hold them. Only
     * whole rows are encoded, since lines = length / xNums, so a partial last row is dropped. An
     * xNums of 0 throws ArithmeticException.
     */
    public int encodeRows(byte[] result, int length, int xNums,byte[] tem){
        //temp具体对应的字符下标
        int tempIndex = 0;
        //对应的字符
        byte ch = 0;
        //行数
        int lines = length / xNums;
        //所有行
        for (int i = 0; i < lines; i++) {
            //判断是否是第一行，不是第一行，遍历和上一行是否相同
            if (i >= 1) {
                // count stops at the first byte that differs, so it equals xNums only when the
                // whole row repeats the previous one.
                int count = 0;
                for (int i1 = 0; i1 < xNums; i1++) {
                    if (result[i * xNums + i1] == result[(i - 1) * xNums + i1]) {
                        count=count+1;
                    } else {
                        break;
                    }
                }
                if (count == xNums) {
                    //所有数据和上一行相同
                    tem[tempIndex] = ':';
                    tempIndex++;
                    continue;
                }
            }
            //第一行，或者与上一行不同
            //这一行第一个数据对应的字符
            ch = (byte)((result[i * xNums ] &0x00FF)>>4);
            if(ch>=0 && ch<=9){
                ch=(byte)(ch+48);
            } else {
                ch=(byte)(ch-10+65);
            }
            //行内重复字符队列的长度
            int runStart = 0;
            //遍历一行的所有字符
            for (int i1 = 1; i1 < xNums*2; i1++) {
                //判断是前四位，还是后四位
                if ((i1 % 2) == 0) {
                    //行内计数，判断后边是否全为0，如果全部时0，表示本行已经过了有效图像
                    int zeroCount = 0;
                    //本字节全0，累加
                    for (int index = i1 / 2; index < xNums; index++) {
                        if ((result[i * xNums + index] & 0x00FF) == 0) {
                            zeroCount = zeroCount+1;
                        } else {
                            break;
                        }
                    }
                    // Only when two or more trailing bytes are all zero, the open run is flushed
                    // and the row ends with ','. A run of '0' is not flushed, because the ','
                    // covers it. The bytes 0x12,0x00,0x00 give "12,".
                    if (zeroCount == ((xNums) - (i1 / 2)) && zeroCount>1) {
                        if (ch != (byte) '0') {
                            if (runStart > 0) {
                                runStart =runStart+ 1;
                            }
                            tempIndex = writeRun(ch,runStart,tem,tempIndex);
                        }
                        tem[tempIndex++] = ',';
                        break;

                    }
                }
                byte chCurr;
                //根据奇偶取高四位或低四位，并计算对应的字符
                if (i1 % 2 == 0) {
                    //取一个字节的前四位
                    chCurr = (byte) ((result[i * xNums + i1 / 2] & 0x00FF) >> 4);
                }else{
                    //取一个字节的后四位
                    chCurr =(byte)( (result[i * xNums +(i1) / 2] & 0x00FF) & 0x0F);
                }
                if(chCurr>=0 && chCurr<=9){
                    chCurr = (byte)(chCurr+48);
                } else {
                    chCurr = (byte)(chCurr-10+65);
                }
                // runStart counts repeats after a run's first character, so a finished run is
                // written with length runStart+1, or as a bare character. For the nibbles A,A,A,B,
                // B flushes 'A' with length 3.
                if (chCurr == ch) {
                    runStart=runStart+1;
                } else if (chCurr != ch) {
                    if (runStart > 0) {
                        runStart++;
                    }
                    tempIndex = writeRun(ch, runStart, tem, tempIndex);
                    runStart = 0;
                }
                // The last nibble must flush the open run, since no later character will end it.
                if (i1 == xNums*2 - 1) {
                    // In a one-byte row whose two nibbles match, the row is written as ',' (all 0)
                    // when the nibble is '0', as '!' (all F) when it is 'F', and as a run of two
                    // otherwise.
                    if (xNums == 1 && runStart == 1) {
                        if (chCurr == '0') {
                            tem[tempIndex++] = ',';
                        } else if (chCurr == 'F') {
                            tem[tempIndex++] = '!';
                        } else {
                            tempIndex = writeRun(chCurr, runStart + 1, tem, tempIndex);
                        }
                    } else {
                        if (runStart > 0) {
                            runStart++;
                        }
                        tempIndex = writeRun(chCurr, runStart, tem, tempIndex);
                        runStart = 0;
                    }
                }
                ch = chCurr;
            }
            //行尾添加换行标志
            tem[tempIndex++] = '\r';
            // Each row ends with CR LF, including one cut short by ','. Only ':' rows have no line
            // break.
            tem[tempIndex++] = '\n';
        }

        return tempIndex;
    }

    /**
     * Alpha is ignored. A pixel of (200,100,0) with a gamma of 1 gives 100.
     */
    public int toGrayLevel(int pixel,float mGamma){
        float r = Color.red(pixel);
        float g = Color.green(pixel);
        float b = Color.blue(pixel);
        float y = (float) ((r + g + b) / 3.0);
        int gray = (int) (y * mGamma);
        if (gray > 255) {
            gray = 255;
        }
        return gray;
    }

    public int packBitmap(Bitmap bitmapOriginal,byte[] imageData){
        byte[] mask = new byte[]{(byte) 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 1};
        // Returns -1 for a null bitmap, and 0 otherwise.
        if (bitmapOriginal == null) {
            return -1;
        }
        int height = bitmapOriginal.getHeight();
        int width = bitmapOriginal.getWidth();
        float gamma = 1.0f;
        int pos = 0;
        int x;
        int y;
        // Rows are stored bottom-up, one bit per pixel, most significant bit first. A bit is set
        // when gray > 127, so light pixels become 1. Bits are only OR-ed in, so imageData must
        // start cleared and must hold height rows of rowLen bytes.
        for (y = height - 1; y >= 0; y--) {
            int bi = pos;
            int bit = 0;
            for (x = 0; x < width; x++) {
                int pixel = bitmapOriginal.getPixel(x, y);
                int gray = toGrayLevel(pixel,gamma);
                if (gray > 127) {//这里存在一个阀值，可以调整黑色区域
                    imageData[bi] |= mask[bit];
                }
                ++bit;
                if (bit >= 8) {
                    ++bi;
                    bit = 0;
                }
            }
            // Rows are padded to a multiple of 32 bits. A width of 50 gives 64 bits, or 8 bytes,
            // although only 7 bytes are touched.
            int rowLen = ((width + 31) / 32 * 32) / 8;
            pos += rowLen;
        }
        return 0;
    }
}
