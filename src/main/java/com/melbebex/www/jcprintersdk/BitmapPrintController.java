/*
 * Prints label bitmaps on a Bluetooth printer through zpBluetoothPrinter, by one of two paths.
 * commitJob renders an image file into a bitmap and draws it once per copy. startJob followed by
 * commitData runs printPages, which draws a prepared page bitmap until its PagePrintTask is
 * finished or state leaves 1. cancelJob sets state to 0 under the shared lock that every draw
 * holds, so a cancel takes effect between pages. setLabelType stores the mapped label type that
 * draws and getPrintBounds use, and mm2Pix and getDotsPerMm fix the scale at 8 dots per
 * millimetre.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

public class BitmapPrintController extends BasePrintTask {

    /**
     * Page currently being printed: commitData sets it before printPages runs, cancelJob clears it
     * and getPagePrintTask returns it.
     */
    public PagePrintTask pagePrintTask;
    public final zpBluetoothPrinter printer;

    public BitmapPrintController(zpBluetoothPrinter printer, Context context){
        this.printer = printer;
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        // state is set to 0 under the lock so that the printPages loop, which checks state
        // == 1, stops after its current page.
        synchronized (lock) {
            state = 0;
            super.cancelPrint();
        }
        // Cleared outside the lock; a printPages loop that is already running keeps its own local
        // reference, so only the state change stops it.
        pagePrintTask = null;
        return true;
    }

    /**
     * 打印jpg,png
     */
    @Override
    public void commitJob(String filePath, String commandJson, String globalJson, OutputStream out, InputStream in) {
        // An invalid path or command JSON fails with 1540 before any bitmap is decoded.
        if (!isJobDataValid(filePath, commandJson)) {
            reportError(1540);
            return;
        }
        JSONObject merged = buildPrintJson(filePath, commandJson);
        // A null merged JSON ends the job here, and this method sends no callback for it.
        if (merged == null) return;
        // The file and the merged settings are rendered into one bitmap that every copy reuses; a
        // null result ends the job with 1538.
        Bitmap bitmap = BitmapFileUtils.genBitmap(filePath,merged.toString());
        if (bitmap == null) {
            callback.onError(1538);
            return;
        }

        // copies is read from commandJson, and JSON that can't be read ends the job with 1540
        // before anything is drawn.
        int copies;
        try {
            copies = parseCopies(commandJson);
        } catch (JSONException e) {
            callback.onError(1540);
            return;
        }
        // Each copy checks the cancelled flag first, so a cancel skips the remaining copies, but
        // finishJob still runs after the loop.
        for(int i=0; i<copies; i++) {
            if(cancelled)
                break;
            synchronized (lock) {
                printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, labelType);
                onCopyPrinted(i);
                try {
                    // wait releases the lock, so other threads that need it can run during the
                    // pause; the timeout grows with the bitmap height, e.g. a 240-pixel bitmap
                    // waits at most 960 ms. An interrupt sets the thread's flag again and printing
                    // moves on to the next copy.
                    lock.wait(bitmap.getHeight()*4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        finishJob();
    }

    /**
     * 用于映射标签类型
     */
    public int setLabelType(int src) {
        // Maps the caller's type onto the printer's code (1→1, 2→5, 3→0, 4→4) and returns 0; any
        // other input stores -3 and returns it, so later draws use -3. Input 2 becomes code 5, the
        // only code that getPaperOffset shifts.
        switch (src) {
            case 1:
                labelType = 1;
                break;
            case 3:
                labelType = 0;
                break;
            case 4:
                labelType = 4;
                break;
            case 2:
                labelType = 5;
                break;
            default:
                this.labelType = -3;
                return labelType;
        }
        return 0;
    }

    public final void printPages() {
        // pagePrintTask must be set before this call. It is read once: a cancel on another thread
        // clears the field, and ends the loop through state.
        final PagePrintTask page = pagePrintTask;
        Bitmap bitmap = (Bitmap) page.pageData;

        // state and isFinished are checked only between pages, so a page that has already started
        // is always drawn in full.
        while (!page.isFinished() && state == 1) {
            DebugLogger.debug(BitmapPrintController.class.getSimpleName(), "printPage", "drawBitmap begin");
            synchronized (lock) {
                DebugLogger.debug(BitmapPrintController.class.getSimpleName(), "printPage", "bitmap width:" + bitmap.getWidth() + " ,height: " + bitmap.getHeight() +  "labelType:" + labelType);
                printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),0,labelType);
                // The pause grows with the label height; for example 2.5 mm is cast to 2 and
                // sleeps 64 ms.
                SystemClock.sleep((int) page.labelHeight * 32);
                try {
                    // The short wait releases the lock between pages, so cancelJob, which needs
                    // the same lock, can get in.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            DebugLogger.debug(BitmapPrintController.class.getSimpleName(), "printPage", "drawBitmap end");

            page.advance();
            // Progress is posted to the handler's thread, and the indexes are read when the
            // runnable runs, so they may already reflect a later advance.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(page.getPageIndex(), page.getCopyIndex(), new HashMap<String, Object>());
                }
            });
        }
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public Object generatePageData(int rotate, Bitmap layoutBitmap, float paperWidth, float paperHeight, int printQuantity, int margin_top, int margin_bottom, int margin_left, int margin_right) {
        // A missing layout yields null page data rather than a blank page.
        if (layoutBitmap == null)
            return null;

        // The page canvas is sized from the paper size at 8 dots per mm, e.g. 50 × 30 mm gives 400
        // × 240 pixels; the layout is drawn from the top-left, and anything beyond the canvas is
        // cut off.
        Bitmap pageBitmap = Bitmap.createBitmap(mm2Pix(paperWidth), mm2Pix(paperHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.drawBitmap(layoutBitmap, 0, 0, null);
        // Rotation builds a new filtered bitmap, so for 90 or 270 the width and height swap, while
        // the trimming call still receives the unrotated paper size.
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
        }
        int guillotineDirection = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        // Margins are passed in top, right, bottom, left order, each converted from mm, together
        // with the maximum label width constant and right-side cutting.
        return BitmapFileUtils.getTrimmingData(rotate, mm2Pix(paperWidth), mm2Pix(paperHeight), pageBitmap, mm2Pix(margin_top), mm2Pix(margin_right),
                mm2Pix(margin_bottom), mm2Pix(margin_left), getDotsPerMm(), BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50, guillotineDirection);
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return this.pagePrintTask;
    }

    @Override
    public void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
        this.pagePrintTask = pagePrintTask;
        // Printing runs on the caller's thread and returns only when the loop in printPages ends.
        printPages();
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds mm × 8 up to a whole dot and ignores fractions under 1e-10, e.g. 2.5 mm → 20.0 →
        // 20, and 2.51 mm → 20.08 → 21.
        mm = mm * 8;
        //判断是否有小数位
        int result = (int) mm;
        if (mm - Math.floor(mm) >= 0.0000000001) {
            result++;
        }
        return result;
    }

    @Override
    public void startJob(PrintCallback printCallback, InputStream in, OutputStream out) {
        this.callback = printCallback;
        // state 1 is what lets the printPages loop run; cancelJob sets it back to 0.
        this.state = 1;
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback callback) {
        return true;
    }

    @Override
    public int[] getPrintBounds(int rotate, int width, int height, int guillotineDirection) {
        // Trimming always uses right-side cutting and the 592-dot print width. The array is {x
        // offset, top, bottom, trimming}, and x comes from the stored labelType, not from the
        // arguments.
        int trimming = BitmapFileUtils.getTrimming(rotate, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        int topMargin = 0;
        int bottomMargin = 0;
        int x = (int)getPaperOffset(labelType);
        return new int[]{x, topMargin, bottomMargin, trimming};
    }

    @Override
    public int getPrintWidth() {
        return getDotsPerMm()*74;
    }//74mm，约592dot


    public double getPaperOffset(int labelType) {
        switch (labelType){
            // Only code 5, which setLabelType sets for input 2, gives an x offset of 40; every
            // other code gives 0.
            case 5:
                return 40;
            default:
                return 0;
        }
    }
}
