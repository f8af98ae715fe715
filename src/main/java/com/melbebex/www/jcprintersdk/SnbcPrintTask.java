/*
 * Drives one kind of label printer for the surrounding SDK: it takes page bitmaps from a
 * PagePrintTask, checks printer status, sends each page through the label control objects, and
 * turns status replies into error codes. commitData stores the job and runs printBitmap on the
 * calling thread. That loop keeps going while state is 1, so startJob or resume must set 1 first,
 * and cancelPrint, pausePrint or an error must change it. The state, printState and printFinished
 * fields, plus the inherited lock, are shared between the printing thread and the threads that
 * cancel, pause or resume.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;
import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Prints at 8 dots per millimetre on an 832-dot print width, so the printable width is 104 mm.
 */
public class SnbcPrintTask extends BasePrintTask {
    /**
     * Set true by reportError, by onPageFinished and on the error paths; cancelPrint's wait loop
     * stops as soon as it sees true.
     */
    public volatile boolean printFinished;
    /**
     * Volatile because cancelPrint clears it from another thread while printBitmap and
     * onPageFinished each read it once into a local.
     */
    public volatile PagePrintTask printJob;
    /**
     * 1 while a page is being sent and its reply awaited, 2 after onPageFinished, 0 after a failed
     * page; cancelPrint and pausePrint wait while it is 1.
     */
    public volatile int printState;
    public boolean needCommitNewData = true;
    public PrinterController printerController;
    public PrinterLink printerLink;

    /**
     * Starts with no job and printState 0, so a cancel or pause before any printing does not wait.
     */
    public SnbcPrintTask(PrinterController printerController, PrinterLink printerLink) {
        super();
        this.printJob = null;
        printState = 0;
        needCommitNewData = true;
        this.printerController = printerController;
        this.printerLink = printerLink;

    }

    /**
     * Clears state and printJob first so that printBitmap's loop stops at its next state check,
     * then waits for the current page before sending the printer's cancel.
     */
    @Override
    public boolean cancelPrint() {
        super.cancelPrint();
        this.state = 0;
        printJob = null;
        boolean finished = false;
        // Waits up to 6000 × 5 ms, about 30 seconds, for a page being sent (printState 1) to report
        // completion before the cancel is sent; the return value tells whether it finished in time.
        for (int i = 0; i < 6000; i++) {
            if (printFinished || printState != 1) {
                finished = true;
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }

        try {
            SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "cancelPrint", "开始发送取消");
            printerController.getLabelControl().cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.state = 0;

        // notifyAll wakes any thread blocked on lock, including printBitmap's 10 ms wait between
        // pages.
        synchronized (lock) {
            lock.notifyAll();
        }
        SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return finished;
    }

    /**
     * 读取打印机状态
     *
     * @param snbcStatus 状态
     * @return 错误码，0：成功，否则失败
     */
    public final int readStatus(byte[] snbcStatus) throws IOException, InterruptedException {
        // A non-empty array is required because only index 0 is written.
        if ((snbcStatus == null) || (snbcStatus.length < 1)) {
            // Returns 1 for both a bad argument and a bad reply, which fetchStatus passes on and
            // printBitmap reports as 5632.
            return 1;
        }

        int bytesRead = 0;

        // Clearing the link first stops leftover bytes from earlier traffic being counted toward
        // the 82-byte reply.
        printerLink.clearBuffer();
        byte[] buffer = new byte[256];

        String cmdStatus = new String("~HS\r\n");
        printerLink.write(cmdStatus);
        Calendar start = Calendar.getInstance();
        Calendar end;
        while (true) {
            end = Calendar.getInstance();
            // Each chunk is sized to the space still left in the 256-byte buffer, so reads can
            // never overflow it.
            byte[] chunk = new byte[buffer.length - bytesRead];
            int n = printerLink.read(chunk);
            System.arraycopy(chunk, 0, buffer, bytesRead, n);
            bytesRead += n;

            long between = end.getTimeInMillis() - start.getTimeInMillis();//得到两者的毫秒数
            // Polls every 100 ms, adding each read to what came before, until at least 82 bytes
            // have arrived or 2 seconds pass.
            if (bytesRead >= 82 || between > 2000) {
                break;
            }
            Thread.sleep(100);
        }

        // Only a reply of exactly 82 bytes is parsed; a longer one fails with 1.
        if (bytesRead != 82) // 返回包长度不等于82
        {
            return 1;
        }

        // The buffer is turned into a string whole, including trailing zero bytes; only the first
        // two CRLF-separated lines are used.
        String strStatus = new String(buffer);
        String splitStatus[] = strStatus.split("\r\n");

        if (splitStatus.length < 2) // 返回包格式不正确
        {
            return 1;
        }

        String allPar[] = splitStatus[0].split(",");
        if (allPar.length < 12) // 返回包格式不正确
        {
            return 1;
        }

        String hostStatus[] = splitStatus[1].split(",");
        if (hostStatus.length < 10) // 返回包格式不正确
        {
            return 1;
        }

        // The result is built as a bitmask: allPar[1] sets 0x01, hostStatus[2] sets 0x02,
        // allPar[4] sets 0x04, allPar[11] sets 0x08, allPar[2] sets 0x10 and hostStatus[3] sets
        // 0x20, each only when its field equals 1.
        snbcStatus[0] = 0;

        if (Integer.valueOf(allPar[1]) == 1)
        {
            snbcStatus[0] |= 0x01;
        }

        if (Integer.valueOf(hostStatus[2]) == 1)
        {
            snbcStatus[0] |= 0x02;
        }

        if (Integer.valueOf(allPar[4]) == 1)
        {
            snbcStatus[0] |= 0x04;
        }

        // The last character is cut off before parsing, so "1," style trailing text is dropped; an
        // empty field throws.
        String setStatusStr = allPar[11];
        if (Integer.valueOf(setStatusStr.substring(0, setStatusStr.length() - 1)) == 1)
        {
            snbcStatus[0] |= 0x08;
        }

        if (Integer.valueOf(allPar[2]) == 1)
        {
            snbcStatus[0] |= 0x10;
        }

        if (Integer.valueOf(hostStatus[3]) == 1)
        {
            snbcStatus[0] |= 0x20;
        }

        return 0; // 返回状态成功
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        return cancelPrint();
    }

    /**
     * printBitmap runs synchronously here, so this call returns only after the page loop ends
     * through completion, pause, cancel or an error.
     */
    @Override
    public void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion) {
        printJob = pagePrintTask;
        printBitmap();
    }

    @Override
    public void commitJob(String filePath, String commandJson, String globalJson, OutputStream rawOut, InputStream rawIn) {
        // Returns early with 1540 when isJobDataValid reports false, and silently when parsing
        // yields null.
        printFinished = false;
        boolean valid = isJobDataValid(filePath, commandJson);
        if (!valid) {
            reportError(1540);
            return;
        }
        JSONObject jsonObject = buildPrintJson(filePath, commandJson);
        if (jsonObject == null) return;
        BitmapFileUtils.genBitmap(filePath, jsonObject.toString());
    }

    /**
     * Sends the printer's cancel, ignoring any failure, and always reports success.
     */
    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback callback) {
        SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "endJob", "end");
        try {
            printerController.getLabelControl().cancel();
        } catch (Exception e) {
        }
        this.state = 0;
        return true;
    }

    /**
     * Converts every size and margin from millimetres to dots through mm2Pix. For example, a 50 mm
     * width becomes 400 dots.
     */
    @Override
    public Object generatePageData(int rotate, Bitmap bitmap, float width, float height, int option,
                                   int marginTop, int marginRight, int marginBottom, int marginLeft) {
        double widthMm = width;
        int widthPix = mm2Pix(widthMm);
        double heightMm = height;
        // The margin check fails through callback.onError directly rather than reportError, so
        // printFinished is left unchanged.
        if (CommonDraw.marginError(rotate, mm2Pix(marginLeft), mm2Pix(marginRight), mm2Pix(marginTop), mm2Pix(marginBottom), widthPix, mm2Pix(heightMm))) {
            callback.onError(6144);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // The source bitmap is drawn at the origin of a page-sized canvas, so any part beyond the
        // page is cropped and any shortfall stays transparent.
        Bitmap pageBitmap = Bitmap.createBitmap(mm2Pix(widthMm), mm2Pix(heightMm), Bitmap.Config.ARGB_8888);
        new Canvas(pageBitmap).drawBitmap(bitmap, 0.0F, 0.0F, null);
        // Rotation is applied to the whole page before trimming, and getTrimmingData is given the
        // same rotate value.
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
        }
        // The last size argument is 832 / 8 = 104, the printable width in millimetres, and the cut
        // side is always the right edge.
        return BitmapFileUtils.getTrimmingData(rotate, mm2Pix(widthMm), mm2Pix(heightMm), pageBitmap, mm2Pix(marginTop),
                mm2Pix(marginRight), mm2Pix(marginBottom), mm2Pix(marginLeft), getDotsPerMm(),
                getPrintWidth() / getDotsPerMm(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return printJob;
    }

    /**
     * Rounds up whenever the product has any fraction of at least 1e-10. For example, 10 mm gives
     * 80.0 and returns 80, while 10.1 mm gives 80.8 and returns 81.
     */
    @Override
    public int mm2Pix(double mm) {
        double pix = mm * getDotsPerMm();
        // 有小数部分时向上取整
        return (int) (pix - Math.floor(pix) >= 1e-10 ? (int) pix + 1 : pix);
    }

    /**
     * Unlike the single-argument overload, this one stores the callback itself instead of calling
     * the base startJob; both reset the flags and set state to 1 so printBitmap may run.
     */
    @Override
    public void startJob(PrintCallback callback, InputStream in, OutputStream out) {

        this.callback = callback;
        printFinished = false;
        state = 1;
        ready = false;
    }

    @Override
    public void startJob(PrintCallback callback) {
        super.startJob(callback);
        printFinished = false;
        state = 1;
        ready = false;
    }

    /**
     * When state is 4, set by the error paths, nothing is being sent, so the pause is applied and
     * reported at once.
     */
    @Override
    public void pausePrint() {
        if (state == 4) {
            state = 2;
            synchronized (lock) {
                lock.notify();
            }
            needCommitNewData = true;
            if (null != callback) {
                callback.onPause(true);
            }
            return;
        }

        // Otherwise waits up to 6000 × 5 ms, about 30 seconds, for the page in flight to leave
        // printState 1; the pause is applied even if that time runs out.
        int waitingCount = 0;
        while ((printState == 1) && (++waitingCount <= 6000)) {
            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }

        }
        // Setting state to 2 makes printBitmap leave its loop at the next state check or inside
        // the lock.
        state = 2;
        SdkLogger.debug("SNBCPrintTask", "pausePrint", "pause  begin");
        synchronized (lock) {
            SdkLogger.debug("SNBCPrintTask", "pausePrint", "pause  true");
            if (null != callback) {
                callback.onPause(true);
            }
        }
    }

    /**
     * Resuming when state is already 1 only repeats the callback; otherwise state is set to 1 and
     * one thread waiting on lock is woken.
     */
    @Override
    public void resume(InputStream in, OutputStream out) {
        if (state == 1) {
            if (null != callback) {
                callback.onResume(true);
            }
            return;
        }
        state = 1;
        if (null != callback) {
            callback.onResume(true);
        }
        SdkLogger.debug("SNBCPrintTask", "resume", "resume  true");
        synchronized (lock) {
            SdkLogger.debug("SNBCPrintTask", "resume", "resume  notify");
            lock.notify();
        }

    }

    //页面打印完成，更新进度并回调
    public void onPageFinished() {
        // Called from printBitmap when a reply carries page flag 0.
        SdkLogger.info("SNBCPrintTask", "onPrintSuccess", "onPrintSuccess");
        printFinished = true;
        // printState 2 releases the waits in cancelPrint and pausePrint that hold off while a page
        // is in flight.
        printState = 2;
        needCommitNewData = true;
        // Read once: a cancel on another thread clears printJob.
        PagePrintTask job = printJob;
        if (job != null) {
            job.advance();
            if (null != callback) {
                SdkLogger.info("SNBCPrintTask", "onPrintSuccess", "detong print task onProgress " + job.toString());
                // Progress is reported with the job's page and copy index after advance, along
                // with an empty map.
                callback.onProgress(job.getPageIndex(), job.getCopyIndex(), new HashMap<String, Object>());
            }
        }
    }

    /**
     * SNBC 打印机打印位图
     */
    public final void printBitmap() {
        //拿到要打印的位图
        // The job is read once: a cancel on another thread clears printJob, and ends the loop
        // through state.
        final PagePrintTask job = printJob;
        // The page data is expected to be the Bitmap built by generatePageData; its size in
        // millimetres is only used for the validity check below.
        Bitmap bitmap = (Bitmap) job.pageData;
        int bitmapWidth = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getDotsPerMm());
        int bitmapHeigth = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getDotsPerMm());
        //判断位图是否合法
        if (bitmapWidth < 0 || bitmapHeigth < 0) {
            reportError(1540);
            return;
        }

        // Status is checked once before the loop; a failed read and a status with an error bit
        // both set state 4 and stop before anything is sent.
        byte snbcStatus[] = new byte[2];
        Arrays.fill(snbcStatus, (byte) 0);
        int nReturn;
        nReturn = fetchStatus(snbcStatus);
        if (nReturn != 0) // 获取状态失败
        {
            this.state = 4;
            reportError(5632);
            return;
        }
        int errorCode = getErrorCode(snbcStatus);
        if (errorCode != 0) {
            this.state = 4;
            reportError(errorCode);
            return;
        }

        needCommitNewData = true;
        // Each pass sends the same bitmap as one label, and job.advance in onPageFinished moves
        // the job toward isFinished.
        while (!job.isFinished()) {
            if (state != 1) {
                break;
            }
            SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "begin");
            boolean receivestate = false;
            // Holding lock while sending and reading the reply keeps pausePrint and resume
            // notifications from interleaving with one page; a pause found here notifies the
            // waiting pauser and leaves.
            synchronized (lock) {
                if (state == 2) {
                    lock.notify();
                    break;
                }
                printState = 1;
                SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    // Any failure while building or sending the label is swallowed, and the
                    // outcome is decided by the status reply read next.
                    printerController.getLabelControl().startLabel();

                    //设置为翻转0度
                    printerController.getLabelConfig().setPrintDirection(PrinterDirection.Normal);

                    //打印位图
                    printerController.getLabelImage().setImageSize(bitmap.getWidth(), bitmap.getHeight());
                    printerController.getLabelImage().drawImage(0, 0, bitmap);
                    printerController.getLabelControl().printLabel(1, 1);
                } catch (Exception e) {

                }

                try {
                    int pagerCount[] = new int[1];
                    byte Status[] = new byte[2];
                    int pagerFlag[] = new int[1];

                    Arrays.fill(Status, (byte) 0);

                    // The reply decides the page: flag 0 counts it as printed, while a nonzero
                    // flag or a bad reply ends the job with state 4 and an error from
                    // analyzeStatus.
                    nReturn = receivePrinterStatus(pagerCount, pagerFlag, Status);
                    if (nReturn == 0) {
                        //等于0是正常增加计数，非0时false结束本次任务
                        if (pagerFlag[0] == 0) {
                            onPageFinished();
                            receivestate = true;
                        }
                        // 出错结束
                        else {
                            printFinished = true;
                            printState = 0;
                            state = 4;
                            errorCode = analyzeStatus(Status);
                            reportError(errorCode);
                        }
                    } else {
                        needCommitNewData = true;
                        printFinished = true;
                        SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "nReturn" + nReturn + "   Status:   Status[0] " + Status[0] + "  Status[1] " + Status[1]);
                        printState = 0;
                        state = 4;
                        errorCode = analyzeStatus(Status);
                        reportError(errorCode);
                    }

                    // After a good page the lock is released for up to 10 ms, so a pause, resume
                    // or cancel waiting on it can get in before the next page.
                    if (receivestate) {
                        lock.wait(10);
                    }
                } catch (Exception e) {
                    printFinished = true;
                    e.printStackTrace();
                }
            }
            SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "end");
        }
        SdkLogger.debug(SnbcPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    /**
     * 获取页码
     */
    @Override
    public int getPageIndex() {
        return 0;
    }

    /**
     * Returns false when the density setting fails with an I/O error or an interruption.
     */
    public boolean setDensity(int density) {
        try {
            printerController.getLabelConfig().setDensity(density);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * labelType is written only when the mode is sent without error.
     */
    public int setLabelType(int paperMode) {
        //传入参数：1: gap 2: mark 3: continue
        int status = 3;
        // Input 1 sets WebSensing, 2 MarkSensing, 3 Continue; any other value returns -3, and a
        // setting the printer link fails to send returns -1, both leaving labelType unchanged. The
        // value stored in labelType differs from the input number (input 2 stores 3).
        switch (paperMode) {
            case 1:
                try {
                    printerController.getLabelConfig().setPaperMode(PaperMode.WebSensing);
                    status = 2;
                } catch (Exception e) {
                    return -1;
                }
                break;
            case 2:
                try {
                    printerController.getLabelConfig().setPaperMode(PaperMode.MarkSensing);
                } catch (Exception e) {
                    return -1;
                }
                break;
            case 3:
                try {
                    printerController.getLabelConfig().setPaperMode(PaperMode.Continue);
                    status = 0;
                } catch (Exception e) {
                    return -1;
                }
                break;
            default:
                return -3;
        }
        this.labelType = status;
        return 0;
    }

    /**
     * 发送查看打印机状态指令
     */
    public int fetchStatus(byte snbcStatus[]) {
        // Zeroes the array so no bits from a previous read survive. I/O errors and interruptions
        // both become 5, while readStatus's own reply failures stay 1.
        Arrays.fill(snbcStatus, (byte) 0);

        try {
            // 读取状态
            return readStatus(snbcStatus);
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 5;
        }

    }

    /**
     * 接收打印机状态
     * nPagerCount
     * 接收指令的页面ID号
     * nPagerFlag
     * 页面结束标志
     * nStatus
     * 接收到的打印机状态查询指令的返回值
     */
    public int receivePrinterStatus(int[] nPagerCount, int[] nPagerFlag, byte[] nStatus) {
        // Reads the reply that follows printLabel without writing any query. A 21-byte frame is
        // 0x02, 17 text bytes, then three bytes that end with 0x0A.
        byte[] ReturnBuffer = new byte[256];
        byte[] t = new byte[17];
        Arrays.fill(t, (byte) 0);
        Arrays.fill(ReturnBuffer, (byte) 0);
        int nLength = 0;
        // Returns -2 before reading anything when an output array is too short to hold its value.
        if (nPagerCount.length >= 1 && nPagerFlag.length >= 1 && nStatus.length >= 2) {
            try {
                int length = 0;
                Calendar start = Calendar.getInstance();
                Calendar end;
                while (true) {
                    end = Calendar.getInstance();
                    // As in readStatus, each read fills only the space left in the 256-byte
                    // buffer.
                    byte[] chunk = new byte[ReturnBuffer.length - length];
                    int n = printerLink.read(chunk);
                    System.arraycopy(chunk, 0, ReturnBuffer, length, n);
                    length += n;

                    long between = end.getTimeInMillis() - start.getTimeInMillis();//得到两者的毫秒数
                    // A valid reply is exactly 21 bytes, gathered over the reads, starting with
                    // 0x02 and ending with 0x0A; polling stops on it or after 6 seconds.
                    if ((length == 21 && ReturnBuffer[0] == 0x2 && ReturnBuffer[20] == 0xa) || between > 6000) {
                        break;
                    }
                    Thread.sleep(100);
                }
                // An I/O error or interruption skips this assignment, so nLength stays 0 and the
                // reply is rejected below.
                nLength = length;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (nLength == 21 && ReturnBuffer[0] == 0x2 && ReturnBuffer[20] == 0xa) {
                // The 17 text bytes are split on single spaces and must give exactly four fields:
                // page count, page-end flag and two hex status bytes.
                System.arraycopy(ReturnBuffer, 1, t, 0, 17);
                String sub[] = new String(t).split(" ");
                if (sub.length == 4) {
                    nPagerFlag[0] = Integer.valueOf(sub[1]);
                    if (nPagerFlag[0] == 0) {
                        // With flag 0 the count is one more than the reported value. For example,
                        // "5 0 00 00" gives count 6 and flag 0.
                        nPagerCount[0] = Integer.valueOf(sub[0]) + 1;
                    } else {
                        nPagerCount[0] = Integer.valueOf(sub[0]);
                    }

                    // Only the first byte of each hex field is kept, so "1A" stores 0x1A.
                    nStatus[0] = hexToBytes(sub[2])[0];
                    nStatus[1] = hexToBytes(sub[3])[0];

                } else {
                    return -1;
                }
            } else {
                return -1;
            }

            return 0;
        } else {

            return -2;
        }
    }

    /**
     * Upper-cases first so lower-case digits work. An odd trailing character is ignored, so "ABC"
     * gives one byte, 0xAB.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase();
        int length = hex.length() / 2;
        char[] hexChar = hex.toCharArray();
        byte[] retBuf = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            retBuf[i] = (byte) (hexCharToByte(hexChar[pos]) << 4 | hexCharToByte(hexChar[pos + 1]));
        }
        return retBuf;
    }

    /**
     * Maps 0-9 and A-F to 0-15 by their position in the digit string; any other character gives
     * -1.
     */
    public static byte hexCharToByte(char ch) {
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    /**
     * 获取打印面板的宽度
     */
    @Override
    public int getPrintWidth() {
        return 832;
    }

    /**
     * Only index 1 is filled, with the trimming computed against the 832-dot width and a
     * right-edge cut; the other three entries are 0.
     */
    @Override
    public int[] getPrintBounds(int rotate, int width, int height, int guillotineDirection) {
        return new int[]{0, BitmapFileUtils.getTrimming(rotate, width, height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth()), 0, 0};
    }

    /**
     * Checks the bits built by readStatus in a fixed order and returns the first match, so 0x02
     * wins over 0x01. For example, 0x03 gives 256, and bit 0x10 alone gives 0.
     */
    public int getErrorCode(byte[] SnbcStatus) {
        if ((SnbcStatus[0] & (0x01 << 1)) == (0x01 << 1))
        {
            return 256;
        }

        if ((SnbcStatus[0] & (0x01 << 0)) == (0x01 << 0))
        {
            return 512;
        }

        if ((SnbcStatus[0] & (0x01 << 2)) == (0x01 << 2))
        {
            return 2304;
        }

        if ((SnbcStatus[0] & (0x01 << 3)) == (0x01 << 3))
        {
            return 1792;
        }


        if ((SnbcStatus[0] & (0x01 << 5)) == (0x01 << 5))
        {
            return 3584;
        }

        return 0;
    }

    /**
     * 打印机状态解析
     *
     * @param Status 打印机状态
     * @return 错误码
     */
    public int analyzeStatus(byte[] Status) {
        // Starts at 5632 when no bit is set, and each later check overwrites the earlier ones, so
        // the last set bit wins. For example, Status[0] = 0x05 gives 256 rather than 1794.
        int nReturn = 5632;
        SdkLogger.info("SNBCPrintTask", "StateAnalysis", "status " + ByteUtil.toHex(Status));

        if ((Status[0] & (0x01 << 0)) == (0x01 << 0)) {
            nReturn = 1794;
        }
        if ((Status[0] & (0x01 << 1)) == (0x01 << 1)) {
            nReturn = 5632;
        }
        if ((Status[0] & (0x01 << 2)) == (0x01 << 2)) {
            nReturn = 256;
        }
        if ((Status[0] & (0x01 << 3)) == (0x01 << 3)) {
            nReturn = 512;
        }
        if ((Status[0] & (0x01 << 4)) == (0x01 << 4)) {
            nReturn = 768;
        }
        if ((Status[0] & (0x01 << 5)) == (0x01 << 5)) {
            nReturn = 2048;
        }

        // The second byte is checked last, so its bits take priority over every bit in the first
        // byte.
        if ((Status[1] & (0x01 << 0)) == (0x01 << 0)) {
            nReturn = 3584;
        }
        if ((Status[1] & (0x01 << 1)) == (0x01 << 1)) {
            nReturn = 2048;
        }
        return nReturn;
    }

    /**
     * printFinished is set before the callback so cancelPrint's wait ends even if the callback is
     * null.
     */
    public final void reportError(int errorCode) {
        printFinished = true;
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

}
