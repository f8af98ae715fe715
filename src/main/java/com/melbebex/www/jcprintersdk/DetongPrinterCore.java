package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints page bitmaps through the Detong printer SDK (B11, B50, U, S/T series and JC-M90; type 99)
 * at 8 dots per mm, on a 74 mm head. Each copy of a page is one print call carrying the density and
 * label type set for the job.
 */
public class DetongPrinterCore extends BasePrintTask {

    public final IDzPrinter printer;
    public PagePrintTask pagePrintTask;
    /**
     * Print darkness, 1 (lightest) to 5.
     */
    public int density = 3;

    public DetongPrinterCore(IDzPrinter printer) {
        this.printer = printer;
    }

    /**
     * Label type 1 (gap), 2 (black mark) or 3 (continuous); the printer takes the same numbers.
     *
     * @return 0, or -3 for a type the printer does not have
     */
    public int setLabelType(int type) {
        // Out-of-range values leave labelType unchanged.
        if (type < 1 || type > 3) {
            return -3;
        }
        labelType = type;
        return 0;
    }

    /**
     * Clamps to 1..5: 0 becomes 1 and 9 becomes 5.
     */
    public void setDensity(int density) {
        this.density = Math.max(1, Math.min(5, density));
    }

    @Override
    public void startJob(PrintCallback callback, InputStream in, OutputStream out) {
        // The streams go unused: the IDzPrinter keeps its own link.
        startJob(callback);
    }

    @Override
    public void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
        this.pagePrintTask = pagePrintTask;
        printPages();
    }

    /**
     * Prints the copies of the current page while the job runs; a page the printer does not take
     * stops the job (5888: the link is gone, 1540: no page bitmap).
     */
    public final void printPages() {
        // This is re-checked before every copy. cancelJob clears pagePrintTask, and a state other
        // than 1 ends the loop, so a cancel or an error takes effect between copies, not during
        // one.
        while (null != pagePrintTask && !pagePrintTask.isFinished() && state == 1) {
            Bitmap bitmap = (Bitmap) pagePrintTask.pageData;
            if (bitmap == null) {
                // State 4 stops this loop and any later call until the state is set back to 1.
                state = 4;
                reportError(1540);
                return;
            }
            boolean sent;
            // Holding the lock keeps cancelJob's cancelPrint from running while a print call is in
            // progress.
            synchronized (lock) {
                sent = printer.print(bitmap, density, labelType);
            }
            if (!sent) {
                state = 4;
                reportError(5888);
                return;
            }
            pagePrintTask.advance();
            // Page and copy are read once after advance into finals, because the posted runnable
            // runs later, when the task may already have moved on.
            final int page = pagePrintTask.getPageIndex();
            final int copy = pagePrintTask.getCopyIndex();
            // The callback runs on the handler's thread, not on this loop's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(page, copy, new HashMap<String, Object>());
                }
            });
        }
    }

    /**
     * Prints an image file (jpg, png) the given number of copies.
     */
    @Override
    public void commitJob(String filePath, String commandJson, String globalJson, OutputStream out, InputStream in) {
        if (!isJobDataValid(filePath, commandJson)) {
            reportError(1540);
            return;
        }
        JSONObject merged = buildPrintJson(filePath, commandJson);
        if (merged == null) return;
        Bitmap bitmap = BitmapFileUtils.genBitmap(filePath, merged.toString());
        if (bitmap == null) {
            reportError(1538);
            return;
        }
        int copies;
        try {
            // A non-positive count skips the loop, but finishJob still runs and the job ends as
            // done.
            copies = parseCopies(commandJson);
        } catch (JSONException e) {
            reportError(1540);
            return;
        }
        // A cancel is seen between copies only; a print call in progress is finished first.
        for (int i = 0; i < copies && !cancelled; i++) {
            synchronized (lock) {
                if (!printer.print(bitmap, density, labelType)) {
                    reportError(5888);
                    return;
                }
            }
            // The copy index is 0-based.
            onCopyPrinted(i);
        }
        finishJob();
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        synchronized (lock) {
            super.cancelPrint();
        }
        // Clearing the task ends printPages' loop at its next check.
        pagePrintTask = null;
        return true;
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback callback) {
        // Only the state is reset here; nothing is sent to the printer.
        state = 0;
        return true;
    }

    /**
     * The page (width x height mm) with the layout drawn at its top left, turned by rotate degrees
     * and cut to the head; the margins (mm) come off its edges.
     */
    @Override
    public Object generatePageData(int rotate, Bitmap layoutBitmap, float width, float height, int quantity,
                                   int marginTop, int marginRight, int marginBottom, int marginLeft) {
        if (layoutBitmap == null)
            return null;
        // The page is sized in dots: 50 x 30 mm gives 400 x 240. The layout is drawn unscaled at
        // 0,0, so any part outside the page is cut off.
        Bitmap pageBitmap = Bitmap.createBitmap(mm2Pix(width), mm2Pix(height), Bitmap.Config.ARGB_8888);
        new Canvas(pageBitmap).drawBitmap(layoutBitmap, 0, 0, null);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            // createBitmap shifts the turned image back into view. A 90-degree turn makes the 400
            // x 240 page 240 x 400.
            pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
        }
        // The margins are in mm too, so 2 mm becomes 16 dots.
        return BitmapFileUtils.getTrimmingData(rotate, mm2Pix(width), mm2Pix(height), pageBitmap, mm2Pix(marginTop),
                mm2Pix(marginRight), mm2Pix(marginBottom), mm2Pix(marginLeft), getDotsPerMm(),
                BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50, BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return pagePrintTask;
    }

    /**
     * Rounds any fraction of a dot up: 10.2 mm gives 82 dots.
     */
    @Override
    public int mm2Pix(double mm) {
        double pix = mm * getDotsPerMm();
        // Subtracting 1e-10 keeps a product that lands a hair above a whole number from rounding
        // up one dot too many: 40 mm stays 320 dots.
        return (int) Math.ceil(pix - 1e-10);
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    @Override
    public int getPrintWidth() {
        return getDotsPerMm() * BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50;
    }

    @Override
    public int[] getPrintBounds(int rotate, int width, int height, int guillotineDirection) {
        // Only the second entry is computed; the others are always 0.
        return new int[]{0, BitmapFileUtils.getTrimming(rotate, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth()), 0, 0};
    }
}
