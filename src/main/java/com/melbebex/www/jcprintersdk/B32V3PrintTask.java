/*
 * Drives a protocol-V3 label printer over the inherited streams. sendPageInfo sends one queued
 * page: page start, size, an optional RFID write, the print data and the end-of-page check.
 * pollPrintStatus and reportPrintedPages read the page-status reply and turn printed-page counts
 * into reports and progress. Both pollers share lastPage, currentTask, pageTaskList and
 * totalPrints with the page sender, so the queue head becomes current as the printer finishes
 * pages. Reads go under DataSend.sendDataLock and page commands under lock, and an idle, finished
 * or errored state stops further work.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class B32V3PrintTask extends ProtocolV3PrinterTask {
    /**
     * Instance returned by getInstance. It is volatile so a thread that sees it non-null also sees
     * the constructed object.
     */
    public static volatile B32V3PrintTask instance;


    /**
     * Lazily creates the shared instance with double-checked locking on the volatile field. The
     * field is public, so other code can replace it directly.
     */
    public static B32V3PrintTask getInstance() {
        if (instance == null) {
            synchronized (B32V3PrintTask.class) {
                if (instance == null) {
                    instance = new B32V3PrintTask(); //安全的多线程操作
                }
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMm() {
        return 11.81f;
    }

    /**
     * Sends the EPC bytes through DataSend and maps the return value. Only -3 reaches the caller,
     * as PrinterException 5120 thrown from here. A 0 is logged as success, while any other value
     * or an IOException is only logged as fail.
     */
    public final void writeRfid(byte[] rawData) {
        DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendWriteRFID", ByteUtil.toHexLog(rawData));
        try {
            int result = DataSend.sendWriteRFID(rawData, outputStream, inputStream, printCallback);
            if (result == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (result == 0) {
                DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendWriteRFID", "success");
            } else {
                DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendWriteRFID", "fail");
            }
        } catch (IOException e) {
            DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendWriteRFID", "fail");
        }
    }

    @Override
    public void sendPageInfo(PagePrintTask pageTask) {
        // Set before the state check, so progress notifications are turned on even when the call
        // returns early without sending.
        pageReportEnabled = true;
        synchronized (lock) {
            DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendPageInfo", "获得printLock锁");
            // An idle, finished or errored job gets no page commands, and the page is dropped
            // without an error.
            if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendPageInfo", "state： " + state.get());
                return;
            }
            // Order on the wire is page start, page size, then the optional RFID write, all in one
            // lock hold.
            sendPageStart();
            sendPageSize(pageTask);

            // The RFID write runs only for printer types 2050 and 2052 with non-empty epcData. A
            // 5120 from writeRfid leaves this method before any print data is sent.
            if (pageTask.epcData != null && pageTask.epcData.length > 0) {
                if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                    writeRfid(pageTask.epcData);
                }
            }
        }
        // Print data is sent outside lock, so other threads can take the lock and change
        // state during a long transfer.
        sendPrintData((PageData) pageTask.pageData);

        synchronized (lock) {
            // The state is checked again after the transfer because it may have changed while lock
            // was free. A stopped job skips the end-of-page check.
            if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "sendPageInfo", "state： " + state.get());
                return;
            }
            checkEndPage();
        }
    }

    /**
     * Empty here; pollPrintStatus and reportPrintedPages call it once per advanced page with the
     * raw reply, so a subclass can override it to read extra fields.
     */
    @Override
    public void onPageReport(HashMap info, byte[] data, int offset, int length) {

    }

    /**
     * Polls the page counter once and applies each newly printed page to the queue, like the page
     * loop in pollPrintStatus. It has no state check, empty-reply count, free-space, error-byte or
     * idle-timeout handling. It does nothing when no task is current.
     */
    @Override
    public void reportPrintedPages() {
        if (currentTask == null) {
            return;
        }
        synchronized (DataSend.sendDataLock) {
            byte[] data = DataSend.printWaitPageNumber(outputStream, inputStream);
            int headerIndex = DataResloveUtil.getByteIndexOf(data, CommandConstants.PAGE_STATUS_HEADER);
            if (headerIndex != -1) {
                try {
                    if (data.length >= headerIndex + 6) {
                        // Big-endian page number: header+4 is the high byte, shifted as a signed
                        // Java byte, and header+5 the low byte via byte2int. Bytes 0x01 and 0x2C
                        // give 256 + 44 = 300 if byte2int returns the unsigned value.
                        int page = (data[headerIndex + 4] << 8) + ByteUtil.byte2int(data[headerIndex + 5]);
                        // Signed length byte; it places the 0xAA trailer check at
                        // header+5+dataLength.
                        int dataLength = data[headerIndex + 3];
                        // The two 0xAA trailer bytes sit at 5 + dataLength from the header. A
                        // short packet lands in the IndexOutOfBoundsException catch and is dropped.
                        if (data[headerIndex + 5 + dataLength] == (byte) 0xAA && data[headerIndex + 6 + dataLength] == (byte) 0xAA) {
                            if (page != lastPage) {
                                DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                                // deltaPage is the number of pages finished since the last reply.
                                // With lastPage 3 and page 5, the loop runs twice and advances and
                                // reports two pages. A lower page gives a negative delta and no
                                // loop passes, but lastPage still takes the new value.
                                int deltaPage = page - lastPage;
                                lastPage = page;
                                DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "pauseWaitPage", "   设置lastPage:" + lastPage);
                                for (int j = 0; j < deltaPage; j++) {
                                    currentTask.advance();
                                    --totalPrints;
                                    DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "waitProgress", "pagePrintTask:" + currentTask.toString());

                                    SystemClock.sleep(10);
                                    HashMap<String, Object> info = new HashMap<>();
                                    info.put("time", 0);

                                    if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                                        // The RFID length is at header+12 and the tag bytes start
                                        // at header+13. The strict > means one byte must follow
                                        // the tag, so length 4 needs data.length of at least
                                        // header+18. The same tag bytes are attached to every page
                                        // advanced from this reply.
                                        int rfidLength = data[headerIndex + 12];
                                        if (rfidLength > 0 && data.length > headerIndex + 13 + rfidLength) {
                                            byte[] rfids = Arrays.copyOfRange(data, headerIndex + 13, headerIndex + 13 + rfidLength);
                                            String rfidStr = ByteUtil.convertRFIDBytesToString(rfids);
                                            DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "waitProgress", "   rfids:" + rfidStr);
                                            if (!TextUtils.isEmpty(rfidStr)) {
                                                info.put("rfid", rfidStr);
                                                // carbonUsed is added only together with a non-empty
                                                // RFID string.
                                                info.put("carbonUsed", ((PageData) currentTask.pageData).carbonUsed);
                                            }
                                        }
                                    }
                                    onPageReport(info, data, headerIndex, dataLength);
                                    reportPage(currentTask.getPageIndex(), currentTask.getCopyIndex(), info);

                                    if (pageReportEnabled) {
                                        PageData pageData = (PageData) currentTask.pageData;
                                        // Rotation of 90 or 270 reports rotatedCarbonUsed; any
                                        // other rotation reports carbonUsed.
                                        notifyProgress(pageData.rotation == 90 || pageData.rotation == 270 ? pageData.rotatedCarbonUsed : pageData.carbonUsed); // 打印到第length毫米时
                                    }

                                    // When the current task is done it is removed, and the next
                                    // queued task becomes current. If the queue is empty, no task
                                    // is current (commitPage makes the next page current).
                                    if (currentTask.isFinished()) {
                                        pageTaskList.remove(currentTask);

                                        if (pageTaskList.size() > 0) {
                                            currentTask = pageTaskList.get(0);
                                        } else {
                                            currentTask = null;
                                            // Once the queue is empty, the break drops any
                                            // remaining delta, so surplus reported pages are not
                                            // applied to later tasks.
                                            break;
                                        }
                                    }

                                }

                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
    }


    /**
     * Polls once and returns true when the caller should stop polling (job stopped, error byte,
     * error packet or five empty replies) and false to poll again. It is synchronized on the
     * instance, which is separate from lock and sendDataLock. Offsets from the header: +3 length,
     * +4/+5 page, +6 status sequence, +8/+9 free space, +10 error, +11 device status, +12 RFID
     * length, +13 RFID bytes.
     */
    @Override
    public synchronized boolean pollPrintStatus(boolean alwaysWaitPageStatus) {
        if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
            return true;
        }
        DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "waitProgress", "开始发送数据a3");
        // Under sendDataLock, as the page commands are: the reply is read from the same stream.
        byte[] printWaitPageNumber;
        synchronized (DataSend.sendDataLock) {
            printWaitPageNumber = DataSend.printWaitPageNumber(outputStream, this.inputStream);
        }
        // A null reply raises 5632 through handleException but does not return here. The following
        // state check decides whether the method ends.
        if (printWaitPageNumber == null) {
            CommandConstants.hasError = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else {
            // Exactly 30 zero bytes counts as an empty reply, and any other reply resets the
            // count. Five empty replies in a row raise 5632 and return true.
            if (Arrays.equals(printWaitPageNumber, new byte[30])) {
                ++emptyCount;
                DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    CommandConstants.hasError = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
        }

        // The state is checked again after the read, because handleException or another thread may
        // have ended the job. In that case it returns true.
        if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
            return true;
        }

        int headerIndex = DataResloveUtil.getByteIndexOf(printWaitPageNumber, CommandConstants.PAGE_STATUS_HEADER);

        if (headerIndex != -1) {
            try {
                if (printWaitPageNumber[headerIndex] == (byte) 0x55 && printWaitPageNumber[headerIndex + 1] == (byte) 0x55 && printWaitPageNumber[headerIndex + 2] == (byte) 0xb3) {
                    int dataLength = printWaitPageNumber[headerIndex + 3];

                    // An incomplete packet counts toward the idle timeout only while printing with
                    // alwaysWaitPageStatus set.
                    if (printWaitPageNumber[headerIndex + 5 + dataLength] != (byte) 0xAA || printWaitPageNumber[headerIndex + 6 + dataLength] != (byte) 0xAA) {
                        DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "waitProgress", "包不完整：" + ByteUtil.toHexLog(printWaitPageNumber));
                        if (state.get() == STATE_PRINTING && alwaysWaitPageStatus) {
                            ++idleCount;
                        }
                        return false;
                    }

                    // The free space at header+8 and header+9 is read only when the reply holds both.
                    if (printWaitPageNumber.length >= headerIndex + 10) {
                        // Big-endian free space: bytes 0x01 and 0x00 give sparePacket 256.
                        sparePacket = ByteUtil.byte2int(printWaitPageNumber[headerIndex + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(printWaitPageNumber[headerIndex + 9]);
                        DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "waitProgress", "sparePacket is " + sparePacket);
                    }

                    int page;
                    // Page and status sequence need bytes up to header+6. A change in either
                    // resets idleCount, so the timeout counts only polls where neither moves.
                    if (printWaitPageNumber.length >= headerIndex + 7) {
                        page = (printWaitPageNumber[headerIndex + 4] << 8) + ByteUtil.byte2int(printWaitPageNumber[headerIndex + 5]);
                        int statusSeq = ByteUtil.byte2int(printWaitPageNumber[headerIndex + 6]);
                        if (statusSeq != lastStatusSeq) {
                            lastStatusSeq = statusSeq;
                            idleCount = 0;
                        }
                        if (page != lastPage) {
                            idleCount = 0;

                            DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(printWaitPageNumber));
                            int deltaPage = page - lastPage;
                            lastPage = page;
                            DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "waitProgress", "   设置lastPage:" + lastPage);
                            // With no current task, lastPage still advances but no page is
                            // reported.
                            if (currentTask != null) {
                                for (int j = 0; j < deltaPage; j++) {
                                    currentTask.advance();
                                    --totalPrints;

                                    DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "waitProgress", "pagePrintTask:" + currentTask.toString());

                                    SystemClock.sleep(10);
                                    HashMap<String, Object> info = new HashMap<>();
                                    info.put("time", 0);

                                    // RFID handling follows the same rules as in
                                    // reportPrintedPages.
                                    if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                                        int rfidLength = printWaitPageNumber[headerIndex + 12];
                                        if (rfidLength > 0 && printWaitPageNumber.length > headerIndex + 13 + rfidLength) {
                                            byte[] rfids = Arrays.copyOfRange(printWaitPageNumber, headerIndex + 13, headerIndex + 13 + rfidLength);
                                            String rfidStr = ByteUtil.convertRFIDBytesToString(rfids);
                                            DebugLogger.logDebug(B32V3PrintTask.class.getSimpleName(), "waitProgress", "   rfids:" + rfidStr);
                                            if (!TextUtils.isEmpty(rfidStr)) {
                                                info.put("rfid", rfidStr);
                                                info.put("carbonUsed", ((PageData) currentTask.pageData).carbonUsed);
                                            }
                                        }
                                    }
                                    onPageReport(info, printWaitPageNumber, headerIndex, dataLength);
                                    reportPage(currentTask.getPageIndex(), currentTask.getCopyIndex(), info);
                                    if (pageReportEnabled) {
                                        PageData pageData = (PageData) currentTask.pageData;
                                        notifyProgress(pageData.rotation == 90 || pageData.rotation == 270 ? pageData.rotatedCarbonUsed : pageData.carbonUsed); // 打印到第length毫米时
                                    }

                                    if (currentTask.isFinished()) {
                                        pageTaskList.remove(currentTask);

                                        if (pageTaskList.size() > 0) {
                                            currentTask = pageTaskList.get(0);
                                        } else {

                                            // Under lock the current task is cleared, then
                                            // the queue is checked again. A page queued by
                                            // sendPageInfo in the meantime becomes current instead
                                            // of being lost.
                                            synchronized (lock) {
                                                if (currentTask != null) {
                                                    currentTask = null;
                                                }
                                                if (pageTaskList.size() > 0) {
                                                    currentTask = pageTaskList.get(0);
                                                }
                                            }
                                        }
                                    }

                                }

                            }
                        }

                    }

                    if (printWaitPageNumber.length >= headerIndex + 12) {
                        // The device status is stored from every reply long enough to hold it,
                        // even when the error byte below is zero.
                        deviceStatus = printWaitPageNumber[headerIndex + 11];
                    }
                    // A positive error byte becomes the high byte of the code: 0x0E becomes
                    // 0x0E00, which reportError remaps to 0x0D00. Bytes 0x80 and above are
                    // negative in Java and do not take this branch.
                    if (printWaitPageNumber.length >= headerIndex + 11 && printWaitPageNumber[headerIndex + 10] > 0) {
                        reportError(new JCPrinter.PrinterException(printWaitPageNumber[headerIndex + 10] << 8));
                        return true;
                    }

                }
            } catch (IndexOutOfBoundsException e) {
            }

        }

        // The error packet (0x55 0x55 0xDB) is searched across the whole reply even after a
        // page-status packet was parsed. Its code byte at +4 goes straight to handleException,
        // without reportError's remapping.
        int errorHeaderIndex = DataResloveUtil.getByteIndexOf(printWaitPageNumber, CommandConstants.ERROR_STATUS_HEADER);
        if (errorHeaderIndex != -1 && printWaitPageNumber.length > errorHeaderIndex + 4 && printWaitPageNumber[errorHeaderIndex] == (byte) 0x55
                && printWaitPageNumber[errorHeaderIndex + 1] == (byte) 0x55 && printWaitPageNumber[errorHeaderIndex + 2] == (byte) 0xdb) {
            handleException(new JCPrinter.PrinterException(printWaitPageNumber[errorHeaderIndex + 4] << 8));
            return true;
        }

        // Every reply that gets here adds one while printing with alwaysWaitPageStatus. A reply
        // that changed page or sequence reset idleCount to 0 above, so it leaves this line at 1.
        if (state.get() == STATE_PRINTING && alwaysWaitPageStatus) {
            ++idleCount;
        }

        // More than idleLimit stalled polls throw 5644 out of this method rather than passing
        // through handleException.
        if (idleCount > this.idleLimit) {
            DebugLogger.log(B32V3PrintTask.class.getSimpleName(), "waitProgressAlways", "超时抛出异常：");
            CommandConstants.hasError = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }


    @Override
    public int[] getPrintBounds(int type, int rotate, double width, double height) {
        // Trimming is computed for cutting on both sides against the 864-dot print width.
        int trimming = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            // Returns margin, trimming, margin, trimming. The margin is 1.0 mm converted to dots
            // for type 2 and 0 for other types, and trimming is used only when positive.
            return new int[]{mm2Pix(getMarginMm(type)), trimming, mm2Pix(getMarginMm(type)), trimming};
        }
        return new int[]{mm2Pix(getMarginMm(type)), 0, mm2Pix(getMarginMm(type)), 0};
    }

    @Override
    public void reportError(JCPrinter.PrinterException error) {
        int errorCode = error.errorCode;
        if (errorCode == 0x1100) {
            error.errorCode = 0x0F00;
        } else if (errorCode == 0x0E00) {
            error.errorCode = 0x0D00;
        } else if (errorCode == 0x0F00) {
            error.errorCode = 0x0C00;
        } else if (errorCode == 0x0A00) {
            error.errorCode = 0x1400;
        }
        handleException(error);
    }


    @Override
    public int getPrintWidth() {
        return 864;
    }


    public double getMarginMm(int type) {
        return type == 2 ? 1.0 : 0;
    }
}
