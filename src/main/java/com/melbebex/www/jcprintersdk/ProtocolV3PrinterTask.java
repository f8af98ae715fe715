/*
 * Drives a print job over a printer protocol that reports progress, streaming pages in row blocks
 * while a background worker polls the printer's status. startPrinting resets the counters and the
 * queue, then starts a single-thread executor that sends the job start, asks dataCallBack for data
 * and loops in waitUntilDone. Each page passed to commitPage goes through sendPageInfo: page
 * start, page size, row blocks held back until the printer reports free space (sparePacket), then
 * an end-of-page check. Status replies parsed in pollPrintStatus advance currentTask, count down
 * totalPrints and report progress or errors. The thread calling commitPage, the polling worker,
 * and pause, resume and cancel share state, lock and DataSend.sendDataLock.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 有数据反馈的打印任务, 监听打印进度
 */
public abstract class ProtocolV3PrinterTask extends BasePrinterTask {
    // 打印状态: 0 空闲, 1 打印中, 2 暂停, 3 已取消, 4 已结束
    private static final String TAG = "ProtocolV3PrinterTask";

    /**
     * Page counter from the last status reply. A new reply's counter minus this value is the
     * number of prints finished since then; startPrinting and startJob reset it to 0.
     */
    public volatile int lastPage = 0;

    /**
     * Status sequence byte from the last reply. Any change counts as printer activity and resets
     * idleCount, even when the page counter stays the same.
     */
    public volatile int lastStatusSeq = 0;
    /**
     * 是否尚未发送过数据块
     */
    public boolean firstPage = true;
    /**
     * Consecutive status replies that came back as thirty zero bytes. Five in a row end the job
     * with code 5632, and any other reply resets it.
     */
    public int emptyCount = 0;
    /**
     * Rows per data block. sparePacket drops by this much per block sent, and sendPrintData uses
     * it to build the running row count the printer confirms.
     */
    public int packetSize = 200;
    /**
     * Cleared by startPrinting. Only while it is true does each completed print also call
     * notifyProgress with the page's carbon usage.
     */
    public boolean pageReportEnabled = false;
    /**
     * 最大发送数据片数
     */
    public int maxPacket = 0;
    /**
     * Copy of the cache size given to setCacheSize, kept next to maxPacket.
     */
    public int initialMaxPacket = 0;
    /**
     * 打印机颜色支持, 0: 仅单色
     */
    public int colorSupport = 0;
    public int spareCounter = 0;
    /**
     * 剩余空间
     */
    public volatile int sparePacket;
    /**
     * 打印机当前状态
     */
    public int deviceStatus = 0; // 0x02: 暂停
    /**
     * 等待发送的任务队列
     */
    public ArrayList<PagePrintTask> pageTaskList = new ArrayList<>();
    /**
     * 剩余待打印总数
     */
    public int totalPrints;
    /**
     * 发送数据，监听是否可以继续发数据
     */
    public NeedDataCallBack dataCallBack;

    /**
     * 发送数据线程
     */
    public ThreadPoolExecutor executor;
    /**
     * 数据分片大小
     */
    public int splitSize = 1024;
    /**
     * 分片间延迟
     */
    public int writeDelay = 1;
    /**
     * 状态改变时间
     */
    public long lastStateChangeTime;
    /**
     * Status polls in waitUntilDone since the printer last showed progress. Going past idleLimit
     * ends the job with code 5644.
     */
    public int idleCount = 0;

    /**
     * Resets the job counters and the queue, then hands the job to a fresh single-thread executor,
     * so the caller returns at once while the worker does the sending and polling.
     */
    @Override
    public void startPrinting() {
        pageReportEnabled = false;
        if (outputStream == null) {
            SystemClock.sleep(100);
        }
        // Cleared so the first page committed afterwards becomes the task whose progress is
        // counted.
        currentTask = null;
        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            if (isLinkFree()) {
                UpdateStateHolder.getInstance().setIdle(false);
            }
            // The reset happens under lock, so commitPage, which queues pages under the same lock,
            // cannot add a page in the middle of it.
            synchronized (lock) {
                lastPage = 0;
                lastStatusSeq = 0;
                firstPage = true;
                pageTaskList.clear();
                // Until the first status reply arrives, free space is taken to be the full cache
                // size given to setCacheSize.
                sparePacket = maxPacket;
                // A worker from an earlier run is interrupted with shutdownNow before a new one is
                // made.
                if (executor != null) {
                    try {
                        executor.shutdownNow();
                        executor = null;
                    } catch (Exception ignored) {
                    }
                }
                // The pool name carries a random UUID, so it differs on every run.
                executor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                // Order matters: data is requested only after the start instruction succeeds, and
                // waitUntilDone then holds this worker until the job stops or totalPrints reaches
                // 0. A PrinterException from any step goes to handleException; other exceptions
                // are only logged.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendStartInstruction();
                            dataCallBack.need();
                            waitUntilDone();
                        } catch (JCPrinter.PrinterException e) {
                            handleException(e);
                        } catch (Exception e) {
                            DebugLogger.info(TAG, "waitProgress", "Exception......... " + e.getMessage());
                        }
                        DebugLogger.info(TAG, "waitProgress", "waitProgress......... end");
                    }
                });
            }
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
        DebugLogger.info(TAG, "printPage", "end state:" + state);
    }

    /**
     * Sends the job start with the remaining print count unless the state is already printing. A
     * nonzero reply throws 2306; otherwise the state becomes printing.
     */
    @Override
    public void sendStartInstruction() {
        if (state.get() != STATE_PRINTING && DataSend.printStartInstructionSendV3(outputStream, inputStream, totalPrints) != 0) {
            throw new JCPrinter.PrinterException(2306);
        }
        DebugLogger.debug(TAG, "startJob", "设置为PRINT_STATE_START");
        state.set(STATE_PRINTING);
    }

    /**
     * Asks the printer to confirm sendLenght rows, up to ten times. Result 1 returns 1, result 3
     * writes the whole block again before the next try, and any other result just uses up a try.
     * After ten tries without 1 it throws 1539, so it only ever returns 1.
     */
    public int resendLine(int sendLenght, PageData.LineBlock lineBlock) {
        int index = 0;
        while (index < 10) {
            // The last argument tells the check whether the task is idle.
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, sendLenght, state.get() == STATE_IDLE);
            DebugLogger.debug(TAG, "checkLine", "result:" + result);
            if (result == 1) {
                return 1;
            } else if (result == 3) {
                try {// 按分片重发本块数据

                    // The block's rows are joined into one byte array, the same bytes
                    // sendPrintData wrote the first time.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (PageData.LineData data : lineBlock.lines) {
                        baos.write(data.bytes);
                    }
                    byte[] sendData = baos.toByteArray();
                    DebugLogger.info(DataSend.class.getSimpleName(), "writeData", "    allData length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));

                    // With writeDelay 0 the block goes out in one write. Otherwise it is cut into
                    // splitSize pieces, with a pause of writeDelay ms after each piece.
                    if (writeDelay == 0) {
                        outputStream.write(sendData);
                    } else {
                        // A zero splitSize would leave no usable piece count below, so it falls
                        // back to 200.
                        if (splitSize == 0) {
                            splitSize = 200;
                        }
                        // Rounds up so a short last piece is still sent. For example, 450 bytes
                        // with splitSize 200 give ceil(2.25) = 3 pieces: 0-200, 200-400 and
                        // 400-450.
                        int times = (int) Math.ceil((float) sendData.length / splitSize);
                        for (int i = 0; i < times; i++) {
                            byte[] temp;
                            int formIndex = i * splitSize;
                            int toIndex = (i + 1) * splitSize;
                            if (toIndex > sendData.length) {
                                toIndex = sendData.length;
                            }
                            temp = Arrays.copyOfRange(sendData, formIndex, toIndex);
                            DebugLogger.info(DataSend.class.getSimpleName(), "writeData",
                                    "    sendData length:" + temp.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(temp)));
                            outputStream.write(temp);
                            SystemClock.sleep(writeDelay);
                        }
                    }
                    baos.close();
                } catch (IOException e) {
                    // A write failure is only printed; the loop goes on to the next confirmation
                    // try.
                    e.printStackTrace();
                }
            }


            index++;
        }
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * Queues one page task and streams it on the calling thread. After the page, or each of its
     * copies, is sent, it calls dataCallBack.need() for more. A PrinterException is passed to
     * handleException rather than thrown.
     */
    public void commitPage(PagePrintTask printTask) {

        synchronized (lock) {
            if (currentTask == null) {
                currentTask = printTask;
            }
            // A null task is only logged; nothing is queued or sent.
            if (printTask == null) {
                DebugLogger.info(TAG, "commitPage", "无数据");
                return;
            }
            DebugLogger.info(TAG, "commitPage", "printTask:" + printTask.toString() + " page_height:" + ((PageData) printTask.pageData).pageHeight + "   maxPacket:" + maxPacket);
            // In the error state the page is not queued. It is handed straight back through
            // onError in a new one-element list.
            if (state.get() == STATE_ERROR) {
                ArrayList<PagePrintTask> tasks = new ArrayList<>();
                tasks.add(printTask);
                dataCallBack.onError(new ArrayList<>(tasks));
                return;
            }
            // Queued so status polling can move currentTask on to this page once the earlier task
            // finishes.
            pageTaskList.add(printTask);
        }
        // When the job has stopped, the page stays queued but nothing is sent.
        if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
            return;
        }
        try {
            //不小于最大片数时, 按片数逐次发送页信息
            if (((PageData) printTask.pageData).pageHeight >= maxPacket) {
                // copies falls as the printer reports copies, so the count is taken once here.
                for (int i = 0, n = printTask.copies; i < n; i++) {
                    // Checked before each copy, so a cancel or an error stops the repeat between
                    // copies.
                    if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                        return;
                    }
                    sendPageInfo(printTask);
                }
            } else {
                // A shorter page is sent once, and sendPageSize puts the copy count into the size
                // command.
                sendPageInfo(printTask);
            }
            if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                return;
            }
            // Asks for the next page only if the job is still running after this one.
            dataCallBack.need();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * Sends one page in four steps. Page start and page size go out under lock. The row blocks go
     * out outside lock, so pause, cancel and the wait loop can take it while sendPrintData waits
     * for space. The end-of-page check runs under lock again. Each locked step first returns if
     * the job has stopped.
     */
    public void sendPageInfo(PagePrintTask printTask) {
        synchronized (lock) {
            DebugLogger.info(TAG, "sendPageInfo", "获得printLock锁");
            if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                DebugLogger.info(TAG, "sendPageInfo", "state： " + state.get());
                return;
            }
            sendPageStart();
            sendPageSize(printTask);
        }

        sendPrintData(((PageData) printTask.pageData));
        synchronized (lock) {
            if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                DebugLogger.info(TAG, "sendPageInfo", "state： " + state.get());
                return;
            }
            checkEndPage();
        }
    }

    /**
     * The end-of-page command and its reply are handled while holding sendDataLock. A nonzero
     * result throws 5638.
     */
    @Override
    public void checkEndPage() {
        synchronized (DataSend.sendDataLock) {
            int responsePrintEnd = DataCheck.checkEndPage(15, outputStream, inputStream, printCallback);
            DebugLogger.debug(BasePrinterTask.class.getSimpleName(), "sendEndPage", "receive response");
            if (responsePrintEnd != 0) {
                throw new JCPrinter.PrinterException(5638);
            }
        }
    }

    /**
     * Sends the page-start command and reads its reply while holding sendDataLock. A nonzero
     * result throws 5637.
     */
    @Override
    public void sendPageStart() {
        synchronized (DataSend.sendDataLock) {
            int res = DataSend.printPageStartInstructionSend(outputStream, inputStream, printCallback);
            if (res != 0) {
                throw new JCPrinter.PrinterException(5637);
            }
            DebugLogger.debug(TAG, "sendPageStart", "页开始成功");
        }
    }

    /**
     * Sends the page's height, width and copy count, with the command and its reply under
     * sendDataLock. A nonzero reply throws 5642.
     */
    public void sendPageSize(PagePrintTask printTask) {

        PageData pagedata = (PageData) printTask.pageData;
        // A page tall enough to fill the whole packet window is sent once per copy with a count of
        // 1, since commitPage repeats it once per copy. Shorter pages send their copies
        // count in one command.
        int copyNum = pagedata.pageHeight >= maxPacket ? 1 : printTask.copies;
        synchronized (DataSend.sendDataLock) {
            int responseCodePageSize = DataSend.sendPageSize(pagedata.pageHeight, pagedata.pageWidth, copyNum, outputStream, inputStream, printCallback);
            if (responseCodePageSize != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * Hook called once per completed print with the raw status reply, the marker index and the
     * data length byte. It is empty here, and the map it may fill is passed on to reportPage.
     */
    public void onPageReport(HashMap<String, Object> response, byte[] allByte, int index, int dataLen) {

    }

    /**
     * Empty here; a subclass may override it.
     */
    public void onProgressChanged(int progress) {

    }

    /**
     * Makes one status query and applies any page progress in it to currentTask, in the same way
     * pollPrintStatus does, but without reading free space, device status or errors. pause calls
     * it right after sending the pause command. Nothing happens when no task is current.
     */
    public void reportPrintedPages() {
        if (currentTask == null) {
            return;
        }
        synchronized (DataSend.sendDataLock) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            int pageStartIndex = DataResloveUtil.getByteIndexOf(bytes, CommandConstants.PAGE_STATUS_HEADER);
            if (pageStartIndex != -1) {
                try {
                    // Returns when the reply is too short to hold both page counter bytes at
                    // marker + 4 and + 5.
                    if (bytes.length < pageStartIndex + 6) {
                        return;
                    }
                    //页数携带状态
                    int page = (bytes[pageStartIndex + 4] << 8) + ByteUtil.byte2int(bytes[pageStartIndex + 5]);
                    // The data length byte places the trailer: the two 0xAA bytes must sit at
                    // marker + length + 5 and + 6, or the reply is ignored.
                    byte dataLen = bytes[pageStartIndex + 3];

                    // With a data length of 7 the trailer is read at marker + 12 and + 13. A
                    // shorter reply throws IndexOutOfBoundsException, which is swallowed, so the
                    // reply is dropped.
                    int i = pageStartIndex + dataLen + 5;
                    if (bytes[i] == (byte) 0xAA && bytes[i + 1] == (byte) 0xAA) {
                        if (page != lastPage) {
                            DebugLogger.debug(TAG, "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                            // For example, lastPage 3 and a reply page of 5 give two completed
                            // prints, each advancing currentTask and lowering totalPrints by one.
                            int completedNum = page - lastPage;
                            lastPage = page;
                            DebugLogger.debug(TAG, "pauseWaitPage", "   设置lastPage:" + lastPage);
                            for (int i1 = 0; i1 < completedNum; i1++) {
                                currentTask.advance();
                                totalPrints--;
                                DebugLogger.debug(TAG, "waitProgress", "pagePrintTask:" + currentTask.toString());

                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                //上报进度
                                HashMap<String, Object> reportMap = new HashMap<>();
                                reportMap.put("time", 0);
                                onPageReport(reportMap, bytes, pageStartIndex, dataLen);
                                reportPage(currentTask.getPageIndex(), currentTask.getCopyIndex(), reportMap);
                                if (pageReportEnabled) {
                                    notifyProgress(((PageData) currentTask.pageData).rotation == 90 || ((PageData) currentTask.pageData).rotation == 270 ? ((PageData) currentTask.pageData).rotatedCarbonUsed : ((PageData) currentTask.pageData).carbonUsed);
                                }
                                // A finished task leaves the queue, and the next queued page
                                // becomes current. With an empty queue, currentTask is cleared and
                                // any remaining completed count is not applied.
                                if (currentTask.isFinished()) {
                                    // 从队列中取出下一个任务，没有直接置空
                                    pageTaskList.remove(currentTask);
                                    if (pageTaskList.size() > 0) {
                                        currentTask = pageTaskList.get(0);
                                    } else {
                                        currentTask = null;
                                        break;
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
     * 轮询打印状态, 直到打印结束、取消或全部打印完成
     */
    public void waitUntilDone() {
        // Both counters start at 0 for each wait, so empty replies and idle polls from an earlier
        // run do not count.
        idleCount = 0;
        emptyCount = 0;
        // Runs until the job stops or every print is counted. Each round polls status, and a round
        // without progress adds to idleCount.
        while (state.get() != STATE_IDLE && state.get() != STATE_TASK_FINISHED && state.get() != STATE_ERROR && totalPrints != 0) {
            pollPrintStatus(true);
            try {
                // Delay between polls: 1000 ms while paused, 2000 ms in slowMode, otherwise 50 ms.
                int timeout = state.get() == STATE_PAUSED ? 1000 : // 暂停
                        ((slowMode) ? 2000 : 50); // 慢速/快速
                synchronized (lock) {
                    lock.wait(5L);
                }
                long now = System.currentTimeMillis();
                long elapse = 0;
                // The delay is slept in 10 ms steps. The first step always runs because elapse
                // starts at 0, so a 50 ms delay lasts from 50 to about 60 ms.
                while (elapse < timeout) {
                    elapse = System.currentTimeMillis() - now;
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The job stops with code 5644 once polls without progress exceed idleLimit; the
            // caller's handleException sets state 4 and reports it.
            if (idleCount > idleLimit) {
                //超时没发送数据，抛出异常
                DebugLogger.info(TAG, "waitProgressAlways", "超时抛出异常：");
                CommandConstants.hasError = true;
                throw new JCPrinter.PrinterException(5644);
            }
        }
        DebugLogger.info(TAG, "waitProgress", "waitProgress......... end  mTotalQuantityOfPrints:" + totalPrints);
    }


    /**
     * Pauses the job, or wraps it up if it has already failed. onPause(true) is reported in both
     * cases, even when the pause command throws.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        DebugLogger.info(TAG, "pause", "begin");
        // After an error no pause is sent. The last progress is collected, the queued pages go
        // back through onError, the job is closed with the end-job check (a failure there is
        // ignored), and the link is marked idle.
        if (state.get() == STATE_ERROR) {
            reportPrintedPages();
            dataCallBack.onError(pageTaskList);
            try {
                DataCheck.checkEndJob(15, outputStream, inputStream, printCallback);
            } catch (Exception ignored) {
            }
            UpdateStateHolder.getInstance().setIdle(true);
            if (printCallback != null) {
                printCallback.onPause(true);
            }
            DebugLogger.info(TAG, "pause", "end, state:" + state.get());
            return;
        } else {
            synchronized (lock) {
                DebugLogger.info(TAG, "pause", "获得printLock锁");
                // The state is set before the command, so loops that check the state see the pause
                // before the command's reply. The passed streams carry the pause command, while
                // reportPrintedPages uses the task's own streams.
                state.set(STATE_PAUSED);
                try {
                    DataSend.sendPauseOrResume(true, outputStream, inputStream, printCallback);
                    reportPrintedPages();
                    int i = 0;
                    // Waits for pollPrintStatus to report device status 2, for at most 300 rounds
                    // of 50 ms plus a 5 ms wait on lock, about 16.5 s. It stops early if the state
                    // changes or no prints remain.
                    while (deviceStatus != 2 && state.get() == STATE_PAUSED
                            && totalPrints != 0) {
                        Thread.sleep(50 * 1);
                        lock.wait(5L);
                        i++;
                        if (i >= 300) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (printCallback != null) {
                    printCallback.onPause(true);
                }
                DebugLogger.info(TAG, "pause", "end, state:" + state.get());
            }
        }
    }

    /**
     * From the paused state it sends the resume command, sets the state to printing and waits 1 s
     * before reporting onResume. From any other state it reports onResume and restarts the job
     * through startPrinting.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        DebugLogger.info(TAG, "resume", "begin");
        UpdateStateHolder.getInstance().setIdle(false);
        if (state.get() == STATE_PAUSED) {
            synchronized (lock) {
                DebugLogger.info(TAG, "resume", "获得printLock锁");
                try {
                    // A failed resume command is ignored: the finally block still marks the job as
                    // printing.
                    DataSend.sendPauseOrResume(false, outputStream, inputStream, printCallback);
                } catch (Exception ignored) {
                } finally {
                    // Recording the time makes handleException wait a second before reporting an
                    // error raised right after this resume.
                    lastStateChangeTime = System.currentTimeMillis();
                    state.set(STATE_PRINTING);
                    DebugLogger.info(TAG, "resume", "end " + state);
                }
            }
            try {
                Thread.sleep(1000);
                if (printCallback != null) {
                    printCallback.onResume(true);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (printCallback != null) {
                printCallback.onResume(true);
            }
            // Setting idle first makes sendStartInstruction send the job start again, with the
            // prints still left in totalPrints.
            state.set(STATE_IDLE);
            startPrinting();
        }
    }

    /**
     * The finished state is set before taking lock, so loops that check the state stop and
     * handleException ignores errors raised while stopping. The worker is then interrupted, and
     * the call waits 1 s before marking the link idle. It always returns true.
     */
    @Override
    public boolean cancelJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        DebugLogger.info(TAG, "cancelJob", "call method");
        DataSend.sCancelJob = true;
        deviceStatus = 0;
        state.set(STATE_TASK_FINISHED);
        synchronized (lock) {
            DebugLogger.info(TAG, "cancelJob", "获得printLock锁");
            try {
                stopPrinting();
                if (executor != null) {
                    executor.shutdownNow();
                }
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.info(TAG, "cancelJob", "end " + state);
            UpdateStateHolder.getInstance().setIdle(true);
            currentTask = null;
            return true;
        }
    }

    /**
     * Drops currentTask so no later status reply is credited to it, then ends the job in the base
     * class.
     */
    @Override
    public boolean endJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        currentTask = null;
        return super.endJob(mOutputStream, mInputStream, callback);
    }

    /**
     * pollPrintStatus uses this for the error byte in a page status reply; it only forwards to
     * handleException.
     */
    public void reportError(JCPrinter.PrinterException e) {
        handleException(e);
    }

    /**
     * totalPrints counts down by one per completed print in the polling code, and waitUntilDone
     * and sendPrintData stop when it reaches 0.
     */
    @Override
    public void setTotalQuantityOfPrints(int printNumber) {
        this.totalPrints = printNumber;
    }

    /**
     * The page and sequence counters start from 0 before the base class starts the job, so the
     * printer's first page count is compared with 0.
     */
    @Override
    public void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        lastPage = 0;
        lastStatusSeq = 0;
        DebugLogger.info(TAG, "sendPrintData", "lastPage =" + lastPage);
        super.startJob(callback, inputStream, outputStream);
        DebugLogger.debug(TAG, "waitDataCommitNew", "outputStrem4:" + this.inputStream + "   ");
    }

    /**
     * @param cacheSize  rows the printer buffers (maxPacket)
     * @param packetSize rows per block the printer confirms
     */
    public void setCacheSize(int cacheSize, int packetSize) {
        // packetSize is the row step of each confirmation. maxPacket is both the starting free
        // space and the page height from which copies are sent one at a time.
        this.packetSize = packetSize;
        this.maxPacket = cacheSize;
        this.initialMaxPacket = cacheSize;
    }

    /**
     * @param colorSupport the printer's colour support (0 single colour only)
     */
    public void setColorSupport(int colorSupport) {
        this.colorSupport = colorSupport;
    }

    /**
     * Streams a page's row blocks in order, writing each one only when the printer has room and
     * confirming it with resendLine. It returns early once the job stops or no prints remain. The
     * first block of a job is written without waiting.
     */
    @Override
    public void sendPrintData(PageData pageData) {
        int dataLen = pageData.pageHeight;
        DebugLogger.info(TAG, "sendPrintData", "pageHeight is " + dataLen);
        PageData.LineBlock[] lineBlocks = pageData.lineBlocks;
        int count = 1;
        for (PageData.LineBlock lineBlock : lineBlocks) {
            while (true) { // 等待中断时重试当前数据块
                boolean ready = false;
                try {
                    // The first block after startPrinting skips the space check. Later blocks poll
                    // status with alwaysWaitPageStatus false, so this wait never raises idleCount,
                    // though an idleCount already past idleLimit still throws 5644.
                    while (state.get() != STATE_IDLE && state.get() != STATE_TASK_FINISHED && state.get() != STATE_ERROR && totalPrints != 0) {
                        if (firstPage) {
                            ready = true;
                            break;
                        }
                        if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                            break;
                        }
                        DebugLogger.info(TAG, "sendPrintData", "剩余空间 " + sparePacket);
                        pollPrintStatus(false);
                        // Waits only when free space is no more than all three of the block's row
                        // count, packetSize and the page height. With packetSize 200, a 200-row
                        // block and a 600-row page, 150 free rows wait and 250 are sent.
                        if (sparePacket <= lineBlock.lines.length && sparePacket <= packetSize && sparePacket <= pageData.pageHeight) {
                            DebugLogger.info(TAG, "sendPrintData", "空间不足 " + sparePacket);
                            //暂停0.1秒
                            Thread.sleep(100);
                            synchronized (lock) {
                                lock.wait(5L);
                            }
                            Thread.sleep(50);
                            continue;
                        }
                        ready = true;
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt restarts the wait for the same block instead of skipping it.
                    continue;
                }
                // Not ready means the wait ended because the job stopped or totalPrints reached 0.
                if (!ready) {
                    DebugLogger.info(TAG, "sendPrintData", "state： " + state.get());
                    return;
                }
                // While the state is paused and the device reports status 2, the block is held
                // back until the state changes.
                if (state.get() == STATE_PAUSED) {
                    while (deviceStatus == 2 && state.get() == STATE_PAUSED
                            && totalPrints != 0) {
                        try {
                            Thread.sleep(100);
                            synchronized (lock) {
                                lock.wait(5L);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DebugLogger.info(TAG, "sendPrintData", "暂停等待中： " + state.get());
                    }
                }

                if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                    DebugLogger.info(TAG, "sendPrintData", "state： " + state.get());
                    return;
                }
                // From here on, every block waits for free space.
                firstPage = false;
                // Block data goes out under sendDataLock, so no command reply is read in the
                // middle of it. Splitting follows the same rules as in resendLine.
                synchronized (DataSend.sendDataLock) {
                    ByteArrayOutputStream baos = null;
                    try {
                        DebugLogger.info(TAG, "sendPrintData", "生成包数据前： ");
                        baos = new ByteArrayOutputStream();
                        for (PageData.LineData data : lineBlock.lines) {
                            baos.write(data.bytes);
                        }
                        DebugLogger.info(TAG, "sendPrintData", "生成包数据后： ");
                        byte[] sendData = baos.toByteArray();

                        DebugLogger.info(DataSend.class.getSimpleName(), "writeData", "    allData length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));

                        if (writeDelay == 0) {
                            outputStream.write(sendData);
                        } else {
                            if (splitSize == 0) {
                                splitSize = 200;
                            }
                            int times = (int) Math.ceil((float) sendData.length / splitSize);
                            for (int i = 0; i < times; i++) {
                                byte[] temp;
                                int formIndex = i * splitSize;
                                int toIndex = (i + 1) * splitSize;
                                if (toIndex > sendData.length) {
                                    toIndex = sendData.length;
                                }
                                temp = Arrays.copyOfRange(sendData, formIndex, toIndex);
                                DebugLogger.info(DataSend.class.getSimpleName(), "writeData",
                                        "start:" + formIndex + "  end:" + toIndex + "    sendData. length:" + temp.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(temp)));
                                outputStream.write(temp);
                                SystemClock.sleep(writeDelay);
                            }
                        }
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // sendLenght is the running row total for this page. A 500-row page with
                // packetSize 200 confirms 200, then 400, then, when only 100 rows remain, the full
                // 500.
                int sendLenght = dataLen < packetSize ? pageData.pageHeight : (packetSize * count);
                // Free space is lowered locally by one block until the next status reply
                // overwrites it.
                sparePacket = sparePacket - packetSize;
                DebugLogger.info(TAG, "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
                // resendLine returns 1 or throws, so dataLen shrinks by packetSize after every
                // block.
                int result = resendLine(sendLenght, lineBlock);
                if (result == 1) {
                    dataLen = dataLen - packetSize;
                }
                count++;
                // Leaves the retry loop for this block and moves on to the next one.
                break;
            }
        }
    }

    /**
     * Builds the page with this task's packetSize and getPacketLimit(), the block settings that
     * sendPrintData then sends by.
     */
    @Override
    public PageData parsePageData(byte[] data, int widthByte, int height, boolean f1, boolean f2) {
        return PageDataFactory.create(data, widthByte, height, packetSize, getPacketLimit(), f1, f2);
    }

    /**
     * @param alwaysWaitPageStatus 打印中未收到新进度时是否计入空闲次数
     * @return true: 已停止或已上报错误
     */
    public synchronized boolean pollPrintStatus(boolean alwaysWaitPageStatus) {
        // Synchronized on the task object, so the wait loop and the sending thread parse replies
        // one at a time. One query can update free space, progress, device status and the error
        // state.
        if (state.get() != STATE_IDLE && state.get() != STATE_TASK_FINISHED && state.get() != STATE_ERROR) {
            DebugLogger.info(TAG, "waitProgress", "开始发送数据a3：" + state.get());
            // Under sendDataLock, as the page commands are: the reply is read from the same stream.
            byte[] allByte;
            synchronized (DataSend.sendDataLock) {
                allByte = DataSend.printWaitPageNumber(outputStream, inputStream);
            }
            // A missing reply ends the job with 5632. handleException moves the state to error, so
            // the state check below returns true without parsing.
            if (allByte == null) {
                CommandConstants.hasError = true;
                handleException(new JCPrinter.PrinterException(5632));
            } else if (Arrays.equals(allByte, new byte[30])) {
                emptyCount++;
                DebugLogger.info(TAG, "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    CommandConstants.hasError = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                emptyCount = 0;
            }
            if (state.get() != STATE_IDLE && state.get() != STATE_TASK_FINISHED && state.get() != STATE_ERROR) {

                int pageStartIndex = DataResloveUtil.getByteIndexOf(allByte, CommandConstants.PAGE_STATUS_HEADER);
                if (pageStartIndex != -1) {
                    try {
                        // The marker must begin with 0x55 0x55 0xB3, and the 0xAA 0xAA trailer
                        // must follow the payload whose length is given by the data length byte;
                        // otherwise the reply counts as incomplete.
                        if (allByte[pageStartIndex] == (byte) 0x55 && allByte[pageStartIndex + 1] == (byte) 0x55 &&
                                allByte[pageStartIndex + 2] == (byte) 0xB3) {
                            byte dataLen = allByte[pageStartIndex + 3];
                            if (allByte[pageStartIndex + dataLen + 5] == (byte) 0xAA && allByte[pageStartIndex + dataLen + 6] == (byte) 0xAA) {
                                if (allByte.length >= pageStartIndex + 10) {
                                    // Reads the free space as a big-endian 16-bit value from bytes
                                    // 8 and 9 after the marker, e.g. 0x01 and 0x2C give 256 + 44 =
                                    // 300, when the reply holds both.
                                    sparePacket = ByteUtil.byte2int(allByte[pageStartIndex + 8]) << 8;
                                    sparePacket += ByteUtil.byte2int(allByte[pageStartIndex + 9]);
                                    DebugLogger.info(TAG, "waitProgress", "sparePacket is " + sparePacket);
                                }
                                // The page counter is at marker + 4 and + 5 and the status
                                // sequence at + 6. A change in either one resets idleCount.
                                if (allByte.length >= pageStartIndex + 7) {
                                    //页数携带状态
                                    int page = (allByte[pageStartIndex + 4] << 8) + ByteUtil.byte2int(allByte[pageStartIndex + 5]);
                                    int statusSeq = ByteUtil.byte2int(allByte[pageStartIndex + 6]);
                                    if (statusSeq != lastStatusSeq) {
                                        lastStatusSeq = statusSeq;
                                        idleCount = 0;
                                    }
                                    if (page != lastPage) {
                                        idleCount = 0;
                                        DebugLogger.debug(TAG, "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(allByte));
                                        // Each completed print advances currentTask, lowers
                                        // totalPrints and is reported. For example, lastPage 4 and
                                        // page 6 report two prints.
                                        int completedNum = page - lastPage;
                                        lastPage = page;
                                        DebugLogger.debug(TAG, "waitProgress", "   设置lastPage:" + lastPage);
                                        if (currentTask != null) {
                                            for (int i = 0; i < completedNum; i++) {
                                                currentTask.advance();
                                                totalPrints--;
                                                DebugLogger.debug(TAG, "waitProgress", "pagePrintTask:" + currentTask.toString());

                                                try {
                                                    Thread.sleep(10);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                //上报进度
                                                HashMap<String, Object> reportMap = new HashMap<>();
                                                reportMap.put("time", 0);
                                                onPageReport(reportMap, allByte, pageStartIndex, dataLen);
                                                reportPage(currentTask.getPageIndex(), currentTask.getCopyIndex(), reportMap);
                                                if (pageReportEnabled) {
                                                    notifyProgress(((PageData) currentTask.pageData).rotation == 90 || ((PageData) currentTask.pageData).rotation == 270 ? ((PageData) currentTask.pageData).rotatedCarbonUsed : ((PageData) currentTask.pageData).carbonUsed);
                                                }
                                                if (currentTask.isFinished()) {
                                                    // 从队列中取出下一个任务，没有直接置空
                                                    pageTaskList.remove(currentTask);
                                                    if (pageTaskList.size() > 0) {
                                                        currentTask = pageTaskList.get(0);
                                                    } else {

                                                        // With the queue found empty, the check is repeated
                                                        // under lock, so a page committed in the meantime
                                                        // becomes current.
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
                                // The device status byte is at marker + 11; sendPrintData and
                                // pause compare it with 2.
                                if (allByte.length >= pageStartIndex + 12)
                                    deviceStatus = allByte[pageStartIndex + 11];

                                //错误状态
                                if (allByte.length >= pageStartIndex + 11 && allByte[pageStartIndex + 10] > 0) {
                                    // A nonzero error byte at marker + 10 becomes the high byte of
                                    // the error code, so 0x03 gives 768, and the poll returns
                                    // true.
                                    reportError(new JCPrinter.PrinterException(allByte[pageStartIndex + 10] << 8));
                                    return true;
                                }
                            } else {
                                //包不完整
                                DebugLogger.info(TAG, "waitProgress", "包不完整：" + ByteUtil.toHexLog(allByte));
                                // An incomplete reply while printing counts as idle only when
                                // called from the wait loop (alwaysWaitPageStatus is true). Calls from the send
                                // path never add to the idle count.
                                if (state.get() == STATE_PRINTING && alwaysWaitPageStatus) {
                                    idleCount++;
                                }
                                return false;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }

                }

                // A separate error reply, with marker 0x55 0x55 0xDB, carries its code byte at +
                // 4, shifted the same way.
                int errIndex = DataResloveUtil.getByteIndexOf(allByte, CommandConstants.ERROR_STATUS_HEADER);
                if (errIndex != -1 && allByte.length > errIndex + 4) {
                    if (allByte[errIndex] == (byte) 0x55 && allByte[errIndex + 1] == (byte) 0x55 &&
                            allByte[errIndex + 2] == (byte) 0xDB) {
                        handleException(new JCPrinter.PrinterException(allByte[errIndex + 4] << 8));
                        return true;
                    }
                }
                // A poll from the wait loop while printing counts as idle here. A poll that showed
                // progress reset the count above, so after it the count is 1.
                if (state.get() == STATE_PRINTING && alwaysWaitPageStatus) {
                    idleCount++;
                }
                if (idleCount > idleLimit) {
                    //超时没发送数据，抛出异常
                    DebugLogger.info(TAG, "waitProgressAlways", "超时抛出异常：");
                    CommandConstants.hasError = true;
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The worker started by startPrinting calls need() on this callback, and commitPage calls
     * need() and onError on it.
     */
    public void setNeedDataCallBack(NeedDataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /**
     * size is the write piece length, with 0 meaning 200. timeout is the pause in ms after each
     * piece, and 0 sends each block in one write.
     */
    public void setPacketParams(int size, int timeout) {
        this.splitSize = size == 0 ? 200 : size;
        this.writeDelay = timeout;
    }

    /**
     * Only the first error of a run reaches the base handler. Errors after a cancel are dropped,
     * an error while already in the error state only sets hasError, and otherwise the state
     * becomes error before the base class reports it.
     */
    @Override
    public void handleException(JCPrinter.PrinterException e) {
        // 状态改变后一秒内抛异常时先等待1s
        if (System.currentTimeMillis() - lastStateChangeTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        if (state.get() == STATE_TASK_FINISHED) {
            DebugLogger.debug(TAG, "handleException", "取消后抛异常return:");
            return;
        } else {
            CommandConstants.hasError = true;
            if (state.get() == STATE_ERROR) {
                return;
            }
            state.set(STATE_ERROR);
            super.handleException(e);
        }
    }


}
