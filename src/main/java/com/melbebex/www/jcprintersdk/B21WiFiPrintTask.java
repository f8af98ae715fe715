/*
 * Runs print jobs for a printer reached over WiFi: it renders pages to bitmaps in pixel units,
 * then sends each page's raster rows to the printer in acknowledged packets. startJob resets the
 * job state and converts sizes and offsets from millimetres to pixels. The draw methods paint onto
 * a Canvas, and endPage keeps the result as the page to print. commitJob then starts a PrintThread
 * that runs dispatchPrint, which sends the start instruction, then printBitmaps and sendPageRows.
 * The volatile flags printIdle, jobFinished, jobAborted and cancelled are shared between the
 * caller's thread and that worker thread, and cancelJob polls them to decide when to send the end
 * instruction.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机WiFi通讯渲染及打印类
 */
public class B21WiFiPrintTask extends BasePrinterTask {

    /**
     * Set false by startJob and commitJob, and set back to true on every exit path of the worker,
     * so cancelJob can tell when sending has stopped.
     */
    public volatile boolean printIdle = true;//打印机状态flag true闲置，false 打印中
    /**
     * Reset to 0 by startJob and raised by the copy count on each dispatchPrint call, so it totals
     * all commits of one job.
     */
    public int totalQuantity;//打印总份数
    /**
     * Reset at the start of each dispatchPrint, and counted only for copies sent with a non-null
     * callback.
     */
    public int successCount;//打印成功份数
    /**
     * Read by cancelJob to decide when it may finish. Every early return in dispatchPrint and
     * printBitmaps sets it to true.
     */
    public volatile boolean jobFinished = true;//打印结束flag
    /**
     * Set by endJob when the end response succeeds, and by dispatchPrint on start errors -4, -3
     * and -2. When set, cancelJob returns without sending another end instruction.
     */
    public volatile boolean jobAborted;//任务中止flag
    public PrintThread printThread;
    public int paperType;//打印纸张类型
    /**
     * Holds the last page rendered by endPage, and is the source for getPreview.
     */
    public Bitmap previewBitmap;//预览bitmap
    /**
     * Pixel size of the page, set by startJob through mm2Pix; every draw call clips against these
     * values.
     */
    public int pageWidth = 0;//打印页宽
    public int pageHeight = 0;//打印页高
    /**
     * Pages that dispatchPrint will send. endPage replaces the contents, so after it the list
     * holds exactly one bitmap.
     */
    public List<Bitmap> bitmapPages = new ArrayList<>();

    //打印位置偏移量（像素）
    public int leftOffset;
    public int rightOffset;
    public int topOffset;
    public int bottomOffset;
    /**
     * The offset fields above are pixel values set by startJob. This flag is set by cancelJob,
     * cleared by startJob and by a failed endJob, and checked after every send step.
     */
    public volatile boolean cancelled;


    //单例
    public static volatile B21WiFiPrintTask instance = null;

    /**
     * Lazily creates the shared task with double-checked locking; instance is volatile, so a
     * second thread never sees a half-built object.
     */
    public static B21WiFiPrintTask getInstance() {
        if (instance == null) {
            synchronized (B21WiFiPrintTask.class) {
                if (instance == null) {
                    instance = new B21WiFiPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Requests cancellation, then polls up to 300 times for the worker to finish. It sleeps 10 ms
     * per pass only while printIdle is false, so the wait lasts at most about 3 s. If jobFinished
     * never becomes true it returns false. A second call while cancellation is pending returns
     * true at once.
     */
    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback printCallback) {
        // DataSendWiFi.sCancelJob is a static flag shared with the sending code, so setting it
        // lets an instruction already in progress see the cancel as well.
        if (cancelled || DataSendWiFi.sCancelJob) {
            return true;
        } else {
            cancelled = true;
            DataSendWiFi.sCancelJob = true;
        }
        for (int i = 0; i < 300; i++) {
            try {
                //休眠10ms
                if (!printIdle) {
                    Thread.sleep(10);
                }
                // Once the worker is done, an aborted job needs no end instruction. Otherwise
                // endJob sends one, and its result becomes this method's result.
                if (jobFinished) {
                    if (jobAborted) {
                        FirmwareUpdateManager.getInstance().setPrintFinished(true);
                        return true;
                    } else {
                        //发送结束打印指令
                        LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入退出打印cancel方法-退出成功");
                        return endJob(out, in, printCallback);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, and cancelled stays true.
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * When the job has already been cancelled, no thread starts and the flags are set straight to
     * done. Otherwise the flags are set to busy before the thread starts, so a cancelJob that
     * comes right after this call waits for the worker.
     */
    @Override
    public void commitJob(boolean start, int quantity, int rotation, String uuid, OutputStream socketOutputStream, InputStream socketInputStream, PrintCallback printCallback) {
        if (cancelled) {
            printIdle = true;
            jobFinished = true;
        } else {
            printIdle = false;
            jobFinished = false;
            // The current pixel offsets are copied into the thread by value, so a later startJob
            // cannot change them for this run.
            printThread = new PrintThread(start, quantity, rotation, leftOffset, rightOffset, topOffset, bottomOffset, socketOutputStream, socketInputStream, printCallback);
            printThread.start();
        }
    }

    /**
     * Every drawing overload follows the same pattern: lengths in millimetres go through mm2Pix,
     * while colours, flags and modes are passed on unchanged.
     */
    @Override
    public void drawBarCode(Canvas canvas, String content, int barcodeFormat, double x, double y, double width, double height, double
            cornerRadius, double lineWidth, int color, int distanceDisplayMode) {
        CommonDraw.drawBarCode(canvas, content, barcodeFormat, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(cornerRadius), mm2Pix(lineWidth
        ), color, distanceDisplayMode, pageWidth, pageHeight);

    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int transparent) {
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), transparent);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double width, double height, int solidFlags) {
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), solidFlags);

    }

    @Override
    public void drawLine(Canvas canvas, double x, double y, double tox, double toy, double lineWidth, int dash) {
        CommonDraw.drawLine(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(tox), mm2Pix(toy), mm2Pix(lineWidth), dash);

    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, int solidFlags, int dash) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), solidFlags, dash);

    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double width, int errorLevel) {
        CommonDraw.drawQrCode(canvas, content, mm2Pix(x), mm2Pix(y), mm2Pix(width), errorLevel);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, int solidFlags, int dash) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), solidFlags, dash);

    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry, double lineWidth, int solidFlags
            , int dash) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(rx), mm2Pix(ry), mm2Pix(lineWidth), solidFlags, dash);

    }

    /**
     * charSpacing is passed without conversion, unlike textSpacing and rowSpacing.
     */
    @Override
    public void drawText(Canvas canvas, String content, double x, double y, double width, double height, double textSpacing, double rowSpacing, float
            charSpacing, byte textAlign, int ttfIdx, int style, boolean isVertical, String fontName) {
        CommonDraw.drawText(canvas, content, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(textSpacing), mm2Pix(rowSpacing), charSpacing,
                textAlign, ttfIdx, style, isVertical, fontName);

    }

    /**
     * Waits for the end-job response from DataCheckWiFi.checkResponseData. On success, jobAborted
     * is set to true and returned.
     */
    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback printCallback) {
        if (DataCheckWiFi.checkResponseData(15, 2, out, in, printCallback, cancelled)) {
            jobAborted = true;
            LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入endJob方法-是否结束成功：" + jobAborted);
            return jobAborted;
        } else {
            // On failure both cancel flags are cleared, so a later cancelJob call goes through its
            // full path again instead of returning early.
            cancelled = false;
            DataSendWiFi.sCancelJob = false;
            LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-进入打印endJob方法-是否结束成功：" + false);
            return false;
        }
    }

    /**
     * CommonDraw.endPage builds the bitmap at pageWidth by pageHeight pixels for the given angle,
     * and it replaces any page kept before.
     */
    @Override
    public void endPage(int angle) {
        previewBitmap = CommonDraw.endPage(pageWidth, pageHeight, angle);
        bitmapPages.clear();
        bitmapPages.add(previewBitmap);
    }

    /**
     * Uses the stream and callback fields inherited from BasePrinterTask. It returns true only
     * when the printer reports 0; any other code is thrown as a PrinterException.
     */
    @Override
    public boolean checkJobEnd() {
        int error = DataCheckWiFi.checkEndJob(15, outputStream, inputStream, printCallback);
        if (error != 0) {
            throw new JCPrinter.PrinterException(error);
        } else {
            return true;
        }
    }

    /**
     * renderBitmapData is called with rotateImage true, and its bytes are read as a Base64 string
     * and decoded into the preview Bitmap.
     */
    @Override
    public Bitmap getPreview() {
        byte[] previewData = renderBitmapData(paperType, leftOffset, rightOffset, topOffset, bottomOffset, previewBitmap, true);
        String base64Data = new String(previewData);
        return Base64BitmapUtil.base64ToBitmap(base64Data);
    }

    /**
     * A non-zero end-page status from the printer is thrown as a PrinterException that carries
     * that status.
     */
    @Override
    public void checkEndPage() {
        int checkEndPage = DataCheckWiFi.checkEndPage(15, outputStream, inputStream, printCallback);
        if (checkEndPage != 0) {
            throw new JCPrinter.PrinterException(checkEndPage);
        }
    }

    /**
     * Sends the page-start instruction on the inherited streams and throws on any non-zero result.
     */
    @Override
    public void sendPageStart() {
        int error = DataSendWiFi.printPageStartInstructionSend(outputStream, inputStream, printCallback);
        if (error != 0) {
            throw new JCPrinter.PrinterException(error);
        }
    }

    /**
     * The task state moves to STATE_PRINTING only after the printer accepts the start instruction;
     * an error leaves the state unchanged.
     */
    @Override
    public void sendStartInstruction() {
        int error = DataSendWiFi.printStartInstructionSend(outputStream, inputStream, printCallback);
        if (error != 0) {
            throw new JCPrinter.PrinterException(error);
        }
        state.set(STATE_PRINTING);
    }

    @Override
    public void startJob(double width, double height, int paperType, double offsetLeft, double offsetRight, double offsetTop, double offsetBottom) {
        // Both the instance flag and the static DataSendWiFi flag are cleared, so a cancel left
        // over from an earlier job cannot stop this one.
        this.cancelled = false;
        DataSendWiFi.sCancelJob = false;
        this.jobFinished = false;
        this.printIdle = false;
        // paperType is kept as given, while the four offsets and the page size are converted from
        // millimetres to pixels for the draw and send methods.
        this.totalQuantity = 0;
        this.paperType = paperType;
        leftOffset = mm2Pix(offsetLeft);
        topOffset = mm2Pix(offsetTop);
        rightOffset = mm2Pix(offsetRight);
        bottomOffset = mm2Pix(offsetBottom);

        pageWidth = mm2Pix(width);
        pageHeight = mm2Pix(height);
    }

    @Override
    public void startPage(Canvas canvas, int angle) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, angle);
    }

    /**
     * Returns four pixel bounds. The last is the trim that BitmapFileUtils.getTrimming computes
     * for the right edge, against the 384-dot head width.
     */
    @Override
    public int[] getPrintBounds(int type, int rotate, double width, double height) {
        // width and height are cast to int, which drops any fraction before the trim is computed.
        int verticalCut = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT,
                getPrintWidth());
        // Only paper type 2 gets a right margin, from getMarginMm (1.0 mm). Every other type gets 0.
        if (type == 2) {
            return new int[]{0, 0, mm2Pix(getMarginMm(type)), verticalCut};
        } else {
            return new int[]{0, 0, 0, verticalCut};
        }
    }

    /**
     * Streams a pre-encoded page line by line through printLine, pausing 1 ms between lines. A
     * packet check runs after a block only while the height not yet counted is at least
     * packetRows.
     */
    @Override
    public void sendPrintData(PageData pageData) {
        int totalHeight = pageData.pageHeight;
        PageData.LineBlock[] lineBlocks = pageData.lineBlocks;
        int pktNo = 1;
        for (PageData.LineBlock lineBlock : lineBlocks) {
            PageData.LineData[] lineDataArray = lineBlock.lines;
            for (PageData.LineData lineData : lineDataArray) {
                printLine(lineData);
                SystemClock.sleep(1);
            }
            if (totalHeight >= BasePrinterTask.packetRows) { //剩余高度不少于一包时发送包检测
                boolean pkgRet = DataCheckWiFi.printCheckData200(outputStream, inputStream, printCallback, pktNo, cancelled);
                pktNo++;
                // For example, with a page 2.5 times packetRows tall, the first two blocks are
                // checked as packets 1 and 2. The remaining 0.5 packet is below the threshold, so
                // the last block is sent without a check.
                totalHeight -= BasePrinterTask.packetRows;
                if (!pkgRet) {
                    // A failed packet acknowledgement ends the page with error 1539.
                    throw new JCPrinter.PrinterException(1539);
                }
            }

        }
    }

    /**
     * 多线程任务分发处理
     *
     * @param copies 打印份数
     */
    public final void dispatchPrint(boolean start, int copies, int rotation, int offsetLeft, int offsetRight, int offsetTop, int offsetBottom,
                               OutputStream out, InputStream in, PrintCallback callback) {
        // Runs on the PrintThread. Every exit path sets printIdle and jobFinished to true and
        // marks printing finished in FirmwareUpdateManager, so cancelJob and firmware updates are
        // never left waiting.
        successCount = 0;
        totalQuantity += copies;
        // When the offsets do not fit the page, nothing is sent and the job is marked aborted.
        boolean isError = CommonDraw.marginError(rotation, offsetLeft, offsetRight, offsetTop, offsetBottom, pageWidth, pageHeight);
        if (isError) {
            jobAborted = true;
            printIdle = true;
            jobFinished = true;
            FirmwareUpdateManager.getInstance().setPrintFinished(true);
            return;
        }
        // Marks printing as running, so FirmwareUpdateManager knows a job is in progress until an
        // exit path reports finished again.
        FirmwareUpdateManager.getInstance().setPrintFinished(false);
        int response;
        int pageQuantity;
        //发送打印开始指令
        if (start) {
            response = DataSendWiFi.printStartInstructionSend(out, in, callback);
            // Cancellation is checked right after the start instruction, before its response code,
            // so a cancel always wins over a printer error.
            if (cancelled) {
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }
            // Codes -4, -3 and -2 end the job as aborted, and -3 also sets the shared
            // consumablesExceeded flag. Code -1 ends it with jobAborted false, so a later
            // cancelJob still sends the end instruction. Any other code continues.
            if (response == -4) {
                jobAborted = true;
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }

            if (response == -3) {
                printIdle = true;
                jobAborted = true;
                jobFinished = true;
                CommandConstants.consumablesExceeded = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }

            if (response == -2) {
                printIdle = true;
                jobFinished = true;
                jobAborted = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }

            if (response == -1) {
                printIdle = true;
                jobFinished = true;
                jobAborted = false;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }
            // Clears an aborted state left from an earlier commit of the same job, before any page
            // is sent.
            jobAborted = false;
            pageQuantity = bitmapPages.size();
            if (pageQuantity == 0) {
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }
            printBitmaps(copies, rotation, offsetLeft, offsetRight, offsetTop, offsetBottom, out, in, callback, pageQuantity);
        } else {
            // When start is false, no start instruction is sent and jobAborted keeps its earlier
            // value, so this path relies on a job already opened by an earlier commit.
            if (cancelled) {
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }
            pageQuantity = bitmapPages.size();
            if (pageQuantity == 0) {
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
                return;
            }
            printBitmaps(copies, rotation, offsetLeft, offsetRight, offsetTop, offsetBottom, out, in, callback, pageQuantity);

        }
    }

    public final byte[] renderBitmapData(int inPaperType, int offsetLeft, int offsetRight, int offsetTop, int offsetBottom, Bitmap bitmap, boolean rotateImage) {
       return null;
    }

    /**
     * Reports a resolution of 8 dots per millimetre.
     */
    @Override
    public float getDotsPerMm() {
        return 8;
    }

    public double getMarginMm(int paperType) {
        if (paperType == 2) {
            return 1.0;
        }
        return 0;
    }

    /**
     * 384 dots is 48 mm at 8 dots per mm, and 48 bytes per raster row at 8 dots per byte.
     */
    @Override
    public int getPrintWidth() {
        return 384;
    }

    /**
     * 多线程打印任务
     */
    public class PrintThread extends Thread {
        /**
         * Holds its own copy of every argument for dispatchPrint. It shares bitmapPages and the
         * flags with the outer task.
         */
        public boolean sendStart;
        public int copies;
        public OutputStream output;
        public InputStream input;
        public PrintCallback callback;
        public int rotation;
        public int leftOffset;
        public int rightOffset;
        public int topOffset;
        public int bottomOffset;

        public PrintThread(boolean sendStart, int copies, int rotation, int offsetLeft, int offsetRight, int offsetTop, int offsetBottom, OutputStream out, InputStream input,
                    PrintCallback callback) {
            this.sendStart = sendStart;
            this.copies = copies;
            this.output = out;
            this.input = input;
            this.callback = callback;
            this.rotation = rotation;
            this.leftOffset = offsetLeft;
            this.rightOffset = offsetRight;
            this.topOffset = offsetTop;
            this.bottomOffset = offsetBottom;
        }

        @Override
        public void run() {
            // The thread was created without a Runnable, so super.run() has nothing to run, and
            // all the work happens in dispatchPrint.
            super.run();
            dispatchPrint(sendStart, copies, rotation, leftOffset, rightOffset, topOffset, bottomOffset, output, input, callback);
        }
    }

    /**
     * Sends each page copies times. For 90 and 270 degrees the page height sent to the printer is
     * pageWidth, because the raster is rotated; other angles send pageHeight.
     */
    public final void printBitmaps(int copies, int rotation, int leftOffset, int rightOffset, int topOffset, int bottomOffset, OutputStream output, InputStream
            input, PrintCallback callback, int pageQuantity) {
        // Each page is converted to raster rows once, and the same rows are sent again for every
        // copy.
        if (rotation == 90 || rotation == 270) {
            for (int m = 0; m < pageQuantity; m++) {
                Bitmap bitmap = bitmapPages.get(m);
                long time = System.currentTimeMillis();
                List<List<List<Byte>>> allRows = toRasterRows(rotation, leftOffset, rightOffset, topOffset, bottomOffset, bitmap);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-图片处理-开始时间:" + time + "\n" +
                        "DK-功能测试-图片处理结束-时间:" + time + "\n" +
                        "DK-功能测试-图片处理-总时间:" + (System.currentTimeMillis() - time));

                //单张纸打印n份
                boolean success = false;
                boolean error = false;
                // Stops at the first failed copy or at a cancel, and leaves without sending any
                // later page.
                for (int n = 0; n < copies; n++) {
                    success = sendPageRows(pageWidth, allRows, output, input, callback);
                    if (success && callback != null) {
                        successCount++;
                    }
                    if (cancelled || !success) {
                        error = true;
                        break;
                    }
                }
                // The flags are set to done after each page's copies, including pages that are not
                // the last.
                printIdle = true;
                jobFinished = true;
                if (error) {
                    return;
                }
                if (success) {
                    if (callback != null) {
                        // After a page prints without error and a callback is present,
                        // DataCheckWiFi may report printer exceptions again.
                        DataCheckWiFi.sAllowReportException = true;
                    }
                }
            }
        } else {
            for (int m = 0; m < pageQuantity; m++) {
                Bitmap bitmap = bitmapPages.get(m);
                long time = System.currentTimeMillis();
                List<List<List<Byte>>> allRows = toRasterRows(rotation, leftOffset, rightOffset, topOffset, bottomOffset, bitmap);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-图片处理-开始时间:" + time + "\n" +
                        "DK-功能测试-图片处理结束-时间:" + time + "\n" +
                        "DK-功能测试-图片处理-总时间:" + (System.currentTimeMillis() - time));
                //单张纸打印n份
                boolean success = false;
                boolean error = false;
                for (int n = 0; n < copies; n++) {
                    success = sendPageRows(pageHeight, allRows, output, input, callback);
                    if (success && callback != null) {
                        successCount++;
                    }
                    if (cancelled || !success) {
                        error = true;
                        break;
                    }
                }
                printIdle = true;
                jobFinished = true;
                if (error) {
                    return;
                }
                if (success) {
                    if (callback != null) {
                        DataCheckWiFi.sAllowReportException = true;
                    }
                }
            }
        }
    }

    /**
     * Renders the page and splits it into packets of rows of bytes with PageEncoder.buildPages.
     * For 90 and 270 degrees, width and height are swapped so that rows run across the rotated
     * image.
     */
    public final List<List<List<Byte>>> toRasterRows(int rotation, int leftOffset, int rightOffset, int topOffset, int bottomOffset, Bitmap bitmap) {
        List<List<List<Byte>>> allRows;
        int width;
        int height;
        int rowBytes;
        if (rotation == 90 || rotation == 270) {
            // The rotation is passed as renderBitmap's first argument.
            byte[] bytes = renderBitmap(rotation, leftOffset, rightOffset, topOffset, bottomOffset, bitmap);
            width = pageHeight;
            height = pageWidth;
            // Widths over 384 dots, the head width from getPrintWidth, keep the full 48 bytes
            // per row.
            rowBytes = 48;
            if (width <= 384) {
                // The integer steps and the ceiling give bytes per row. For example, width 300
                // gives 3000 / 8 = 375, then 37.5, rounded up to 38; width 100 gives 125, then
                // 12.5, rounded up to 13.
                rowBytes = (int) Math.ceil(width * 10 / 8 / 10F);
            }
            allRows = PageEncoder.buildPages(bytes, rowBytes, height);
        } else {
            byte[] bytes = renderBitmap(rotation, leftOffset, rightOffset, topOffset, bottomOffset, bitmap);
            width = pageWidth;
            height = pageHeight;
            rowBytes = 48;
            if (width <= 384) {
                rowBytes = (int) Math.ceil(width * 10 / 8 / 10F);
            }
            allRows = PageEncoder.buildPages(bytes, rowBytes, height);
        }
        return allRows;
    }

    /**
     * Returns the raster bytes of renderBitmapData, with the rotateImage flag false.
     */
    public final byte[] renderBitmap(int inPaperType, int offsetLeft, int offsetRight, int
            offsetTop, int offsetBottom, Bitmap bitmap) {
        return renderBitmapData(inPaperType, offsetLeft, offsetRight, offsetTop,
                offsetBottom, bitmap, false);
    }

    /**
     * Sends the page-start and page-height instructions, then every packet of rows, and returns
     * true only when the final response check passes. It returns false on a -3 or -1 feedback
     * code, on a failed packet acknowledgement, or on an I/O error. Feedback codes other than -3
     * and -1 do not stop the page.
     */
    public final boolean sendPageRows(int height, List<List<List<Byte>>> allRows, OutputStream out, InputStream in, PrintCallback callback) {
        // 发送页指令
        int feedbackCode = DataSendWiFi.printPageStartInstructionSend(out, in, callback);
        // A -3 code sets the shared consumablesExceeded flag and fails this copy; printIdle and
        // jobFinished are left for printBitmaps to set.
        if (feedbackCode == -3) {
            CommandConstants.consumablesExceeded = true;
            return false;
        }

        // On -1, the job is marked done here only when it was cancelled; firmware updates are
        // allowed again in both cases.
        if (feedbackCode == -1) {
            if (cancelled) {
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
            } else {
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
            }
            return false;
        }

        // 发送页高度指令
        feedbackCode = DataSendWiFi.printPageHeightInstructionSend(height, out, in, callback);
        if (feedbackCode == -3) {
            CommandConstants.consumablesExceeded = true;
            return false;
        }

        // The page-height instruction is checked with the same -3 and -1 rules as the page-start
        // instruction.
        if (feedbackCode == -1) {
            if (cancelled) {
                printIdle = true;
                jobFinished = true;
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
            } else {
                FirmwareUpdateManager.getInstance().setPrintFinished(true);
            }
            return false;
        }
        int pktNo = 1;
        try {
            // Rows go out in packets of 200. lastBlockFull is true when the height fills whole
            // packets. For example, 400 rows gives 2 packets and lastBlockFull is true. 450 rows gives
            // 450 / 200 + 1 = 3 packets, and the last one holds 50 rows.
            boolean lastBlockFull = height % PageEncoder.pageSize == 0;
            int blockCount;
            boolean ret;
            if (lastBlockFull) {
                blockCount = height / PageEncoder.pageSize;
            } else {
                blockCount = height / PageEncoder.pageSize + 1;
            }

            //只有一个包，则没有中间包数据
            if (blockCount == 1) {
                // A single packet is acknowledged only when it is full. A partial packet goes
                // straight to the final response check.
                writeRows(allRows.get(0), out);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-发送完200行数据");
                if (lastBlockFull && !DataCheckWiFi.printCheckData200(out, in, callback, pktNo, cancelled)) {
                    return false;
                }
                // checkResponseData with the cancelled flag decides the page result; when it fails
                // during a cancel, the worker is marked done so cancelJob can finish.
                if (DataCheckWiFi.checkResponseData(15, 1, out, in, callback, cancelled)) {
                    return true;
                }
                if (cancelled) {
                    printIdle = true;
                    jobFinished = true;
                }
                return false;
            }

            //多个包，最后包单独处理
            int normalCount = blockCount - 1;
            // Every packet except the last is always full, so each one waits for an
            // acknowledgement numbered from 1.
            for (int block = 0; block < (normalCount); block++) {
                writeRows(allRows.get(block), out);
                LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-发送完第" + block + "包200行数据");
                ret = DataCheckWiFi.printCheckData200(out, in, callback, pktNo, cancelled);
                if (!ret) {
                    if (cancelled) {
                        printIdle = true;
                        jobFinished = true;
                    }
                    return false;
                }
                pktNo++;
            }

            //发送最后一包
            writeRows(allRows.get(normalCount), out);
            LogFileUtils.e("B21WiFiPrintTask", "SDK-B21-发送完最后包-200行数据");
            // As with a single packet, the last one is acknowledged only when full, using the next
            // packet number after the loop.
            if (lastBlockFull && !DataCheckWiFi.printCheckData200(out, in, callback, pktNo, cancelled)) {
                if (cancelled) {
                    printIdle = true;
                    jobFinished = true;
                }
                return false;
            }
            // The page counts as printed only when this final response passes.
            if (DataCheckWiFi.checkResponseData(15, 1, out, in, callback, cancelled)) {
                return true;
            }
            if (cancelled) {
                printIdle = true;
                jobFinished = true;
            }
            return false;
        } catch (IOException e) {
            // A write failure during a cancel just marks the job done. Otherwise, firmware updates
            // are allowed again only when a callback is present.
            if (cancelled) {
                printIdle = true;
                jobFinished = true;
            } else {
                if (callback != null) {
                    LogFileUtils.e("B21WiFiPrintTask", "SDK-功能测试-打印发送数据io异常-打印机断开连接");
                    FirmwareUpdateManager.getInstance().setPrintFinished(true);
                }
            }
            return false;
        }
    }

    /**
     * Writes one packet row by row, unboxing each List of Byte into an array and pausing 1 ms
     * between rows.
     */
    public final void writeRows(List<List<Byte>> rows, OutputStream out) throws IOException {
        int size = rows.size();
        try {
            for (int i = 0; i < size; i++) {
                byte[] b = new byte[rows.get(i).size()];
                for (int j = 0; j < b.length; j++) {
                    b[j] = rows.get(i).get(j);
                }
                // A thrown IOException reaches sendPageRows. An interrupt stops the loop, the
                // remaining rows of this packet are not written, and the method returns normally.
                out.write(b);
                //每行之间间隔1毫秒
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
    }

    @Override
    public void startJob(PrintCallback printCallback) {
        
    }

    /**
     * Logs the line as hex, then writes it to the inherited output stream, followed by a 1 ms
     * pause.
     */
    @Override
    public void printLine(PageData.LineData lineData) {
        LogFileUtils.d("B21WiFiPrintTask", "line " + lineData.lineIndex + ":" + ByteUtil.toHexLog(lineData.bytes));
        try {
            outputStream.write(lineData.bytes);
            SystemClock.sleep(1);
        } catch (IOException e) {
            LogFileUtils.w("B21WiFiPrintTask", "exception in LineData " + e.getMessage());
            // Any write failure becomes PrinterException 5632, which ends sendPrintData.
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Sends the pre-encoded page's height in rows, and throws on a non-zero result.
     */
    @Override
    public void sendPageHeight(PageData pageData) {
        int err = DataSendWiFi.printPageHeightInstructionSend(pageData.pageHeight, outputStream, inputStream, printCallback);
        if (err != 0) {
            throw new JCPrinter.PrinterException(err);
        }
    }

    /**
     * Same as the overload above, but takes a Typeface instead of a font name.
     */
    @Override
    public void drawText(Canvas canvas, String str, double x, double y, double width, double height, double textSpacing, double rowSpacing, float
            charSpacing, byte textAlign, int ttfIdx, int style, boolean isVertical, Typeface typeface) {
        CommonDraw.drawText(canvas, str, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(
                textSpacing), mm2Pix(rowSpacing), charSpacing, textAlign, ttfIdx, style, isVertical, typeface);
    }

    /**
     * The dash phase is a length, so it is converted to pixels along with the line width.
     */
    @Override
    public void drawCircle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double phase, int solidFlags) {
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), mm2Pix(phase), solidFlags);
    }

    /**
     * Dash segment and gap lengths are converted to pixels; distanceDisplayMode is passed
     * unchanged.
     */
    @Override
    public void drawLine(Canvas canvas, double x, double y, double tox, double toy, double lineWidth, double dashSolid, double dashGap, int
            distanceDisplayMode) {
        CommonDraw.drawLine(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(tox), mm2Pix(toy), mm2Pix(lineWidth), mm2Pix(dashSolid), mm2Pix(
                dashGap), distanceDisplayMode);
    }

    /**
     * cornerRadius is an int and is passed without mm2Pix, unlike the double lengths.
     */
    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashSolid, double dashGap, int
            distanceDisplayMode, int cornerRadius) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), mm2Pix(dashSolid), mm2Pix(
                dashGap), distanceDisplayMode, cornerRadius);
    }

    /**
     * cornerRadius goes to CommonDraw without mm2Pix, as in drawOval.
     */
    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashSolid, double dashGap, int
            distanceDisplayMode, int cornerRadius) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), mm2Pix(dashSolid), mm2Pix(
                dashGap), distanceDisplayMode, cornerRadius);
    }

    /**
     * rx and ry, the line width and the dash lengths are converted to pixels; cornerRadius is
     * passed unchanged.
     */
    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry, double lineWidth, double
            dashSolid, double dashGap, int distanceDisplayMode, int cornerRadius) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(rx), mm2Pix(
                ry), mm2Pix(lineWidth), mm2Pix(dashSolid), mm2Pix(dashGap), distanceDisplayMode, cornerRadius);
    }
}
