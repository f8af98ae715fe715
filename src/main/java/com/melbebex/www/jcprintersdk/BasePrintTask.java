package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the print tasks of the printers driven through another maker's SDK (zp, SNBC, Detong).
 * Those printers take whole page bitmaps, so a page is a Bitmap made by generatePageData(int,
 * Bitmap, ...) and the drawing calls of PrintTask do nothing here.
 * <p>
 * state: 0 idle, 1 printing, 2 paused, 4 stopped by a printer error.
 */
public abstract class BasePrintTask implements PrintTask {
    /**
     * Held while a page goes to the printer; cancel, pause and resume notify it.
     */
    public final Object lock = new Object();
    /**
     * Volatile so that a cancel or pause made on another thread is seen by the page loop without
     * taking the lock.
     */
    public volatile int state;
    public PrintCallback callback;
    /**
     * Set by a cancel; an image job checks it before each copy.
     */
    public volatile boolean cancelled;
    /**
     * The label type in the printer's own numbering, as setLabelType mapped it.
     */
    public int labelType;
    /**
     * Whether the printer has taken the job; false when a job starts.
     */
    public boolean ready;
    /**
     * Posts callbacks to the main thread; made on the main looper, so it can be built on any
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public abstract int getDotsPerMm();

    /**
     * Print head width in dots.
     */
    public abstract int getPrintWidth();

    /**
     * Where the page is cut to fit the head.
     */
    public abstract int[] getPrintBounds(int rotate, int width, int height, int guillotineDirection);

    @Override
    public void startJob(PrintCallback callback) {
        // The callback is replaced before the state turns to 1, so reports from the new job reach
        // the new callback.
        this.callback = callback;
        // Cleared so that a cancel left over from the previous job does not stop this one.
        cancelled = false;
        state = 1;
    }

    /**
     * Stops the job and wakes a page loop waiting on the lock.
     *
     * @return whether the job stopped in time
     */
    public boolean cancelPrint() {
        // Both fields change before the notify, so a loop woken on the lock already reads them.
        // Nothing is sent to the printer here, and the result is always true.
        cancelled = true;
        state = 0;
        synchronized (lock) {
            lock.notifyAll();
        }
        return true;
    }

    /**
     * Stops the page loop after its current page.
     */
    public void pausePrint() {
        // Unlike resume, this wakes no one. A loop that is sending a page finishes it and sees
        // state 2 at its next check.
        state = 2;
        // The callback is null until a startJob has run.
        if (callback != null) {
            callback.onPause(true);
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        pausePrint();
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // The state is set before the notify, so a loop woken on the lock reads 1 and goes on.
        state = 1;
        if (callback != null) {
            callback.onResume(true);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void reportError(int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    /**
     * An image job needs the image file and its print settings.
     */
    public boolean isJobDataValid(String filePath, String commandJson) {
        // TextUtils.isEmpty is true for both null and "", so either one fails the check.
        return !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(commandJson);
    }

    /**
     * The print settings of an image job with the image's path added ("filePath"), or null if
     * they are not JSON.
     */
    public JSONObject buildPrintJson(String filePath, String commandJson) {
        try {
            // Throws on text that is not a JSON object; an existing "filePath" key is overwritten.
            JSONObject json = new JSONObject(commandJson);
            json.put("filePath", filePath);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The copies an image job asks for ("printerImageProcessingInfo": "printQuantity").
     */
    public int parseCopies(String commandJson) throws JSONException {
        // Throws JSONException when the object or the key is missing, or when the count is not a
        // number.
        return new JSONObject(commandJson).getJSONObject("printerImageProcessingInfo").getInt("printQuantity");
    }

    /**
     * Reports a copy of an image job printed (the job's one page, copyIndex from 0).
     */
    public void onCopyPrinted(final int copyIndex) {
        // The callback is copied now because the post runs later on the main thread. A startJob
        // made in between therefore does not redirect this report.
        final PrintCallback cb = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    // The page is always 1, and the copy count starts at 1: copyIndex 0 is
                    // reported as 1.
                    cb.onProgress(1, copyIndex + 1, new HashMap<String, Object>());
                }
            }
        });
    }

    /**
     * Ends an image job once its copies are sent.
     */
    public void finishJob() {
        // Only the state is reset. The cancelled flag stays as it is until the next startJob.
        state = 0;
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    /**
     * The page format JCPrinterSdk.commitData takes (see README): base64 of the packed 1-bit rows,
     * width and height in mm under "printerImageProcessingInfo"; here it becomes the page bitmap
     * these printers take.
     */
    @Override
    public Object generatePageData(String data, String info, int type) {
        try {
            JSONObject size = new JSONObject(info).getJSONObject("printerImageProcessingInfo");
            // Each size is mm2Pix of the millimetres.
            int width = mm2Pix(size.getDouble("width"));
            int rows = mm2Pix(size.getDouble("height"));
            byte[] packed = Base64.decode(data, Base64.DEFAULT);
            // Rows are padded to whole bytes. For example, 50 dots take 7 bytes, with the last 6
            // bits unused.
            int widthBytes = (width + 7) / 8;
            // Throws IllegalArgumentException when either size is 0 dots, which is caught below.
            Bitmap page = Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888);
            // An ARGB_8888 bitmap starts transparent, so it is made white first and only dots are
            // drawn.
            page.eraseColor(Color.WHITE);
            // Stops at the first row whose bytes are not all in the data. Short data leaves the
            // remaining rows white, and extra bytes are ignored.
            for (int y = 0; y < rows && (y + 1) * widthBytes <= packed.length; y++) {
                for (int x = 0; x < width; x++) {
                    // The highest bit of each byte is the leftmost of its 8 dots.
                    if ((packed[y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
                        page.setPixel(x, y, Color.BLACK);
                    }
                }
            }
            return page;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Object generatePageData(int page, byte[] picpath, int xtimes, int ytimes, int hgap, int vgap, int lr_height, int rotation, int type) {
        // Always null; pages arrive in the data-string form.
        return null;
    }

    /**
     * Copies are counted per page (PagePrintTask), so the total is not needed.
     */
    @Override
    public void setTotalQuantityOfPrints(int quantity) {
    }

    // The label-command and drawing calls below belong to the printers that compose pages
    // themselves; the bitmap printers get finished pages.

    @Override
    public void commitJob(boolean isLast, int pageIndex, int copies, String pageData, OutputStream outputStream,
                          InputStream inputStream, PrintCallback printCallback) {
    }

    @Override
    public void startJob(double width, double height, int pagequantity, double hgap, double vgap, double lr_height,
                         double labelType) {
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
    }

    @Override
    public void endPage(int pageIndex) {
    }

    @Override
    public void drawText(Canvas canvas, String t, double x, double y, double width, double height, double hgap,
                         double vgap, float rotation, byte style, int size, int resourceId, boolean bold,
                         Typeface typeface) {
    }

    @Override
    public void drawText(Canvas canvas, String t, double x, double y, double width, double height, double hgap,
                         double vgap, float rotation, byte style, int size, int resourceId, boolean bold,
                         String typeface) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height,
                           int anti_color) {
    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double xzoom, int rotation) {
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double linewidth,
                         double anti, double size, int bool, int rotation) {
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double linewidth, int anti,
                         int rotation) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double linewidth,
                              double anti, double size, int bool, int rotation) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double linewidth,
                              int anti, int rotation) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry,
                              double linewidth, double anti, double size, int anti_color, int rotation) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry,
                              double linewidth, int anti_color, int rotation) {
    }

    @Override
    public void drawCircle(Canvas canvas, double circleCenterX, double circleCenterY, double circleR,
                           double circleMR, double size, double fill, int rotation) {
    }

    @Override
    public void drawCircle(Canvas canvas, double circleCenterX, double circleCenterY, double circleR,
                           double circleMR, int rotation) {
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double linewidth,
                         double anti, double styleIndex, int rotation) {
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double linewidth,
                         int rotation) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String data, int barcodeType, double narrowbarwidth, double wideBarWidth,
                            double barcodeAnalysis, double humanReadableParam, double x, double y, int vb,
                            int anti_color) {
    }
}
