package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base of the print tasks that send ready page data to the printer: the streams, the
 * client callback, the lock, the job state, the page being
 * printed, and the synchronous page loop (commitData, then printPage) whose steps the tasks fill
 * in. The defaults of those steps are the Bluetooth requests (DataSend); B21WiFiPrintTask takes
 * the Wi-Fi ones, and ProtocolV3PrinterTask sends pages on demand instead.
 */
public abstract class BasePrinterTask implements PrintTask {
    private static final String TAG = "BasePrinterTask";

    public static final int STATE_IDLE = 0;
    public static final int STATE_PRINTING = 1;
    public static final int STATE_PAUSED = 2;
    /** The job was cancelled or has ended. */
    public static final int STATE_TASK_FINISHED = 3;
    /**
     * An alias of the same value 3, so a check against either one also matches the other.
     */
    public static final int STATE_PRINTER_CANCEL_JOB = STATE_TASK_FINISHED;
    public static final int STATE_ERROR = 4;

    /** Rows the printer confirms at a time on the synchronous path. */
    public static final int packetRows = 200;

    public OutputStream outputStream;
    public InputStream inputStream;
    public PrintCallback printCallback;
    /**
     * Held while each copy is sent and around the abort in cancelJob. A cancel therefore waits for
     * the copy in progress to finish.
     */
    public final Object lock = new Object();
    /** The job state, one of the STATE_* values. */
    public final AtomicInteger state = new AtomicInteger(STATE_IDLE);
    /** The page being printed. */
    public volatile PagePrintTask currentTask;
    /** currentTask's page data. */
    public PageData pageData;
    /** Polls the printer every 2 s instead of every 50 ms. */
    public boolean slowMode;
    /** Status polls without news from the printer before the job fails with 5644. */
    public int idleLimit = 300;
    /** Labels the printer had reported when the job was paused, and the last it reported. */
    public int pausePage;
    public int currentPage;
    /** The page and copy being printed (logged by the tasks). */
    public int currentCopy;
    public int currentPageIndex;

    /* ---------------- the job (PrintTask) ---------------- */

    /**
     * Takes the link and the callback for a new job. The state goes back to idle, not to
     * printing: the tasks send their job start when they find it idle.
     */
    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.printCallback = callback;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        // Both flags are static and shared by every task, so a new job clears what the last one
        // left.
        DataSend.sCancelJob = false;
        CommandConstants.hasError = false;
        currentTask = null;
        pausePage = 0;
        currentPage = 0;
        // Idle rather than printing, so that printPage sends the job start first.
        state.set(STATE_IDLE);
    }

    @Override
    public void startJob(PrintCallback callback) {
        // Only the callback is set; the streams, the state and the page are left as they are.
        this.printCallback = callback;
    }

    @Override
    public void startJob(double width, double height, int pagequantity, double hgap, double vgap, double lr_height, double labelType) {
    }

    /**
     * Prints one queued page on the synchronous path: the page becomes currentTask, then
     * printPage() prints its copies.
     */
    @Override
    public void commitData(PagePrintTask task, String softwareVersion, String hardwareVersion) {
        // A null page is ignored and nothing is sent.
        if (task == null) {
            return;
        }
        currentTask = task;
        // The page data must be the PageData made by generatePageData; any other type throws
        // ClassCastException here.
        pageData = (PageData) task.pageData;
        // Runs on the caller's thread and returns once the copies are done or the state leaves
        // printing.
        printPage();
    }

    /**
     * Sends the job end (checkJobEnd) and leaves the task idle, with the link free for the
     * heartbeat.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        boolean ended;
        try {
            ended = checkJobEnd();
        } catch (JCPrinter.PrinterException e) {
            // A failed job end only shows in the result; the callback is not told.
            ended = false;
        }
        // The task goes idle and the link is freed even when the job end failed.
        state.set(STATE_IDLE);
        UpdateStateHolder.getInstance().setIdle(true);
        DebugLogger.info(TAG, "endJob", "ended: " + ended);
        return ended;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Set before taking the lock, so the page loop's while test stops after the copy it is
        // sending. The sender sees sCancelJob as well.
        state.set(STATE_TASK_FINISHED);
        DataSend.sCancelJob = true;
        synchronized (lock) {
            boolean success = abortJob(outputStream, inputStream);
            currentTask = null;
            state.set(STATE_IDLE);
            UpdateStateHolder.getInstance().setIdle(true);
            return success;
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        // Only the state changes. The page loop stops before its next copy, and the printer is not
        // told.
        state.set(STATE_PAUSED);
        if (printCallback != null) {
            printCallback.onPause(true);
        }
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Only a paused job prints again; a job in error or finished stays as it is. The callback
        // hears onResume either way.
        if (state.get() == STATE_PAUSED) {
            state.set(STATE_PRINTING);
        }
        if (printCallback != null) {
            printCallback.onResume(true);
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int quantity) {
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return currentTask;
    }

    @Override
    public int getPageIndex() {
        PagePrintTask task = currentTask;
        return task == null ? 0 : task.getPageIndex();
    }

    /* ---------------- the synchronous page loop and its steps ---------------- */

    /**
     * Prints currentTask: the job start when idle, then each copy as page start, page height,
     * rows and page end, reported once the printer has taken the page end.
     */
    public void printPage() {
        try {
            // Only an idle job gets the job start. In a paused or error state the loop below does
            // not run either.
            if (state.get() == STATE_IDLE) {
                sendStartInstruction();
            }
            // The state and the page are read again before every copy, so a pause or cancel takes
            // effect between copies.
            while (state.get() == STATE_PRINTING && currentTask != null && !currentTask.isFinished()) {
                synchronized (lock) {
                    sendPageStart();
                    sendPageHeight(pageData);
                    sendPrintData(pageData);
                    checkEndPage();
                    // The page is advanced before the report, so the indices reported are those
                    // after this copy.
                    currentTask.advance();
                    reportProgress(currentTask.getPageIndex(), currentTask.getCopyIndex());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any failed step ends the loop, puts the job in the error state and reports the code.
            handleException(e);
        }
    }

    /** Starts the job on the printer (the job start), reporting a failure. */
    public void startPrinting() {
        try {
            sendStartInstruction();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /** Sends the job start; the job is printing once the printer allows it. */
    public void sendStartInstruction() {
        if (DataSend.printStartInstructionSend(outputStream, inputStream, printCallback) != 0) {
            throw new JCPrinter.PrinterException(2306);
        }
        state.set(STATE_PRINTING);
    }

    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, printCallback) != 0) {
            throw new JCPrinter.PrinterException(5637);
        }
    }

    /** Sends the page's row count. */
    public void sendPageHeight(PageData pageData) {
        // The same code 5642 is used when the copy count is refused.
        if (DataSend.printPageHeightInstructionSend(pageData.pageHeight, outputStream, inputStream, printCallback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Writes the page's rows a block at a time; the printer confirms each block by the rows sent
     * so far (a block it asks for again is written again, DataCheck.printCheckDataDataResend).
     */
    public void sendPrintData(PageData pageData) {
        int sent = 0;
        for (PageData.LineBlock block : pageData.lineBlocks) {
            for (PageData.LineData line : block.lines) {
                printLine(line);
            }
            // This is the running count of rows, capped at the page height. For a 450-row page in
            // blocks of 200, the counts are 200, 400 and 450.
            sent = Math.min(pageData.pageHeight, sent + packetRows);
            // The last argument tells the check whether the job has gone idle meanwhile.
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, sent, state.get() == STATE_IDLE);
            // A result of 3 asks for the block again. It is resent up to 10 more times, and after
            // that anything but 1 fails the page with 1539.
            for (int i = 0; result == 3 && i < 10; i++) {
                for (PageData.LineData line : block.lines) {
                    printLine(line);
                }
                result = DataCheck.printCheckDataDataResend(outputStream, inputStream, sent, state.get() == STATE_IDLE);
            }
            if (result != 1) {
                throw new JCPrinter.PrinterException(1539);
            }
        }
    }

    /** Writes one line frame. */
    public void printLine(PageData.LineData lineData) {
        try {
            outputStream.write(lineData.bytes);
        } catch (java.io.IOException e) {
            // A write that fails is reported as 5632, the same code as a failed read.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public void checkEndPage() {
        if (DataCheck.checkEndPage(15, outputStream, inputStream, printCallback) != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /** Sends the job end; true once the printer allows it. */
    public boolean checkJobEnd() {
        return DataCheck.checkEndJob(15, outputStream, inputStream, printCallback) == 0;
    }

    /** Ends the job at the printer (cancel); true once the printer allows it. */
    public boolean abortJob(OutputStream outputStream, InputStream inputStream) {
        // This is the same request as the job end, so a cancelled job ends at the printer just
        // like a finished one. It uses the streams passed in, not the fields.
        return DataCheck.checkEndJob(15, outputStream, inputStream, printCallback) == 0;
    }

    /** Ends the job at the printer when it is cancelled. */
    public void stopPrinting() {
        // The printer's answer is not looked at.
        abortJob(outputStream, inputStream);
    }

    /** Takes the page's copy index and position before it is sent. */
    public void prepareJob() {
        // currentTask must be set, or this throws NullPointerException.
        currentPageIndex = currentTask.getPageIndex();
        currentCopy = currentTask.getCopyIndex();
    }

    /** Tells the printer how many copies of the page to print. */
    public void sendPrintQuantity(int copies) {
        if (DataSend.printTimesInstructionSend(copies, outputStream, inputStream, printCallback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Waits for the printer's count of labels printed (what readPageNumber reads); this default
     * reads it the same way.
     */
    public int waitPrintQuantity(InputStream inputStream) {
        return readPageNumber(inputStream);
    }

    /** Reads what the printer sent and parses the label count from it. */
    public int readPageNumber(InputStream inputStream) {
        try {
            // The buffer is only as large as available() says has already arrived; it does not
            // wait for more.
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            return parsePageNumber(data);
        } catch (java.io.IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * The labels printed so far, from the last page status (55 55 B3, the count at +4 and +5)
     * in data; -1 when there is none.
     */
    public int parsePageNumber(byte[] data) {
        int page = -1;
        // The last page status in the data wins. A header with fewer than 5 bytes after it ends
        // the search.
        for (int i = DataResloveUtil.getByteIndexOf(data, CommandConstants.PAGE_STATUS_HEADER); i != -1 && i + 5 < data.length;
             i = indexOf(data, CommandConstants.PAGE_STATUS_HEADER, i + 1)) {
            // The two bytes are high byte then low byte; for example, 0x01 and 0x2C give 300.
            page = ByteUtil.byte2int(data[i + 4]) << 8 | ByteUtil.byte2int(data[i + 5]);
        }
        return page;
    }

    private static int indexOf(byte[] data, byte[] head, int from) {
        // Searches a copy that starts at from, then shifts the found index back into data.
        int i = DataResloveUtil.getByteIndexOf(Arrays.copyOfRange(data, from, data.length), head);
        return i == -1 ? -1 : from + i;
    }

    /** Whether the page being printed has no copies left to print. */
    public boolean isQueueEmpty() {
        PagePrintTask task = currentTask;
        return task == null || task.isFinished();
    }

    /** Whether the paused job still has pages to go (it was not cancelled meanwhile). */
    public boolean hasPendingPages() {
        // Only a paused state counts. A cancel moves the state away from paused, so a cancelled
        // job has nothing pending.
        return state.get() == STATE_PAUSED;
    }

    /**
     * Whether the heartbeat may be polling the printer (the link is free); a job that starts
     * takes the link.
     */
    public boolean isLinkFree() {
        return UpdateStateHolder.getInstance().isIdle();
    }

    /* ---------------- reports ---------------- */

    /** The error sink: the job is in error and the client hears the code. */
    public void handleException(JCPrinter.PrinterException e) {
        DebugLogger.info(TAG, "handleException", "error code " + e.errorCode);
        // The static flag is also set, and the next startJob clears it.
        CommandConstants.hasError = true;
        state.set(STATE_ERROR);
        if (printCallback != null) {
            printCallback.onError(e.errorCode);
        }
    }

    /** A copy is printed: page index, copies of it printed, and what the printer said about it. */
    public void reportPage(int pageIndex, int copyIndex, HashMap<String, Object> info) {
        if (printCallback != null) {
            printCallback.onProgress(pageIndex, copyIndex, info);
        }
    }

    public void reportProgress(int pageIndex, int copyIndex) {
        reportPage(pageIndex, copyIndex, new HashMap<String, Object>());
    }

    /** Ribbon used by a printed copy, in mm. */
    public void notifyProgress(double ribbonLength) {
        if (printCallback != null) {
            printCallback.onRibbonUsed(ribbonLength);
        }
    }

    /* ---------------- page data and geometry ---------------- */

    /**
     * A page from commitData's data string: the base64 of the page's rows packed one bit per dot
     * (highest bit first, 1 = dot, each row padded to whole bytes). The page is
     * printerImageProcessingInfo.width by .height millimetres of the info JSON, mm2Pix of each in
     * dots; missing rows are blank, extra bytes are left out. The label type is not used. Null
     * when the info or the data cannot be read.
     */
    @Override
    public Object generatePageData(String data, String info, int type) {
        try {
            JSONObject size = new JSONObject(info).getJSONObject("printerImageProcessingInfo");
            double widthMm = size.getDouble("width");
            double heightMm = size.getDouble("height");
            // For 40 mm at 8 dots/mm this is 320 dots, so 40 bytes per row. Since mm2Pix rounds
            // up, 40.1 mm gives 321 dots, so 41 bytes.
            int widthBytes = (mm2Pix(widthMm) + 7) / 8;
            int rows = mm2Pix(heightMm);
            // The decoded bytes are padded with zeros (blank rows) or cut to exactly widthBytes
            // times rows. For 40 by 30 mm that is 40 times 240, or 9600 bytes.
            byte[] packed = Arrays.copyOf(Base64.decode(data, Base64.DEFAULT), widthBytes * rows);
            PageData page = parsePageData(packed, widthBytes, rows, false, false);
            // The carbon figures are the label's millimetres as given, not its dots.
            page.carbonUsed = heightMm;
            page.rotatedCarbonUsed = widthMm;
            return page;
        } catch (JSONException | IllegalArgumentException e) {
            DebugLogger.error(TAG, "generatePageData", "bad page: " + e.getMessage());
            return null;
        }
    }

    /**
     * A page from a bitmap of labelWidth by labelHeight mm: the margins getPrintBounds gives for
     * the label type (top, right, bottom, left, in dots) come off, so does what is still wider
     * than the head, and each dark pixel is a dot.
     */
    @Override
    public Object generatePageData(int type, Bitmap bitmap, float labelWidth, float labelHeight, int printQuantity, int labelType,
                                   int labelGap, int printMode, int antiCount) {
        // The rotation passed is always 0, and the sizes are the bitmap's pixels.
        int[] margins = getPrintBounds(labelType, 0, bitmap.getWidth(), bitmap.getHeight());
        // The head width is passed in whole millimetres: 384 / 8 gives 48.
        Bitmap page = BitmapFileUtils.getTrimmingData(0, bitmap.getWidth(), bitmap.getHeight(), bitmap, margins[0], margins[1],
                margins[2], margins[3], Math.round(getDotsPerMm()), (int) (getPrintWidth() / getDotsPerMm()),
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES);
        if (page == null) {
            return null;
        }
        int widthBytes = (page.getWidth() + 7) / 8;
        byte[] packed = new byte[widthBytes * page.getHeight()];
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                int pixel = page.getPixel(x, y);
                // A dot needs alpha over half and an average colour below 128. Transparent pixels
                // stay blank, and mid grey (128, 128, 128) sums to exactly 384, so it is blank
                // too.
                if (Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                    packed[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        PageData pageData = parsePageData(packed, widthBytes, page.getHeight(), false, false);
        // The carbon figures come from the label size in mm, not from the trimmed page.
        pageData.carbonUsed = labelHeight;
        pageData.rotatedCarbonUsed = labelWidth;
        return pageData;
    }

    @Override
    public Object generatePageData(int page, byte[] picpath, int xtimes, int ytimes, int hgap, int vgap, int lr_height, int rotation, int type) {
        return null;
    }

    /** The page's rows as line frames in blocks of packetRows. */
    public PageData parsePageData(byte[] data, int widthByte, int height, boolean f1, boolean f2) {
        return PageDataFactory.create(data, widthByte, height, packetRows, getPacketLimit(), f1, f2);
    }

    /** The most identical rows one line frame may stand for. */
    public int getPacketLimit() {
        return 255;
    }

    /** Millimetres to dots, rounded up. */
    @Override
    public int mm2Pix(double mm) {
        // Rounds up, so 0.1 mm at 8 dots/mm is 0.8 and becomes 1 dot.
        return (int) Math.ceil(mm * getDotsPerMm());
    }

    /** Dots per millimetre of the head (8: 203 dpi). */
    public float getDotsPerMm() {
        return 8;
    }

    /** Head width in dots. */
    public int getPrintWidth() {
        return 384;
    }

    /**
     * Margins of a page of width by height dots for the label type, in dots: what must come off
     * so it fits the head, cut on both sides.
     */
    public int[] getPrintBounds(int labelType, int rotate, double width, double height) {
        // The same amount comes off each side, and nothing comes off the top or bottom.
        int trimming = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth());
        return new int[]{0, trimming, 0, trimming};
    }

    /* ---------------- drawing: the tasks that render pages (B21WiFiPrintTask) draw ---------------- */

    @Override
    public void commitJob(boolean isLast, int pageIndex, int copies, String pageData, OutputStream outputStream, InputStream inputStream,
                          PrintCallback printCallback) {
    }

    @Override
    public void commitJob(String jobIds, String pageInfos, String pageDatas, OutputStream outputStream, InputStream inputStream) {
    }

    @Override
    public void startPage(Canvas canvas, int pageIndex) {
    }

    @Override
    public void endPage(int pageIndex) {
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public void drawText(Canvas canvas, String t, double x, double y, double width, double height, double hgap, double vgap,
                         float rotation, byte style, int size, int resourceId, boolean bold, Typeface typeface) {
    }

    @Override
    public void drawText(Canvas canvas, String t, double x, double y, double width, double height, double hgap, double vgap,
                         float rotation, byte style, int size, int resourceId, boolean bold, String typeface) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int anti_color) {
    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double xzoom, int rotation) {
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double linewidth, double anti, double size,
                         int bool, int rotation) {
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double linewidth, int anti, int rotation) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double linewidth, double anti,
                              double size, int bool, int rotation) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double linewidth, int anti, int rotation) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry, double linewidth,
                              double anti, double size, int anti_color, int rotation) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry, double linewidth,
                              int anti_color, int rotation) {
    }

    @Override
    public void drawCircle(Canvas canvas, double circleCenterX, double circleCenterY, double circleR, double circleMR, double size,
                           double fill, int rotation) {
    }

    @Override
    public void drawCircle(Canvas canvas, double circleCenterX, double circleCenterY, double circleR, double circleMR, int rotation) {
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double linewidth, double anti,
                         double styleIndex, int rotation) {
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double linewidth, int rotation) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String data, int barcodeType, double narrowbarwidth, double wideBarWidth,
                            double barcodeAnalysis, double humanReadableParam, double x, double y, int vb, int anti_color) {
    }
}
