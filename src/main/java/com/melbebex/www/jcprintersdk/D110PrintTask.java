/*
 * Runs a job on a printer that is fed one page at a time. printPage sends start instructions when
 * idle, then under lock sends page start, data, copy count, page height and the end-of-page check.
 * It then blocks in waitProgressResponse, reading page numbers until the task finishes or printing
 * stops. pause and cancelJob change the shared state and take lock, which the 10 ms lock.wait
 * calls release between reads; currentPage and pausePage track the last page seen and the page at
 * pause. In any read, abnormal response n (1 to 8) sets the error state and throws n shifted into
 * the high byte.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class D110PrintTask extends BasePrinterTask {
    /**
     * Instance returned by getInstance, created lazily with double-checked locking like the other
     * print tasks.
     */
    public static volatile D110PrintTask instance;

    public static D110PrintTask getInstance() {
        if (instance == null) {
            synchronized (D110PrintTask.class) {
                if (instance == null) {
                    instance = new D110PrintTask(); //安全的多线程操作
                }
            }
        }
        return instance;
    }

    /**
     * Cancels the job under lock and notifies a thread blocked in lock.wait. The finally block
     * always clears ignored errors, the current task and the counters, sets the state back to
     * idle and marks the device busy, even when abort throws 5632.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback listener) {
        DebugLogger.log(BasePrinterTask.class.getSimpleName(), "cancelJob", "begin");
        try {
            synchronized (lock) {
                state.set(STATE_PRINTER_CANCEL_JOB);
                DataSend.sCancelJob = true;
                boolean success = false;
                try {
                    success = abortJob(outputStream, inputStream);
                } catch (Exception e) {
                    DebugLogger.log("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                } finally {
                    // Wakes one thread waiting on lock whether abortJob returned or threw.
                    lock.notify();
                }

                state.set(STATE_IDLE);
                pausePage = 0;
                currentPage = 0;
                return success;
            }
        } finally {
            DataProcess.setIgnoredErrors(new byte[]{});
            currentTask = null;
            state.set(STATE_IDLE);
            UpdateStateHolder.getInstance().setIdle(true);
            pausePage = 0;
            currentPage = 0;
            DebugLogger.log(BasePrinterTask.class.getSimpleName(), "cancelJob", "end");
        }
    }

    @Override
    public void printPage() {

        DebugLogger.log(BasePrinterTask.class.getSimpleName(), "printPage", "begin");
        try {

            UpdateStateHolder.getInstance().setIdle(false);

            DataProcess.setIgnoredErrors(new byte[]{10});

            if (state.get() == STATE_IDLE) {
                // 开始打印的时候发送页面开始指令
                sendStartInstruction();
            }

            // The page is sent only if the state is STATE_PRINTING at this point, so a call made
            // while paused or errored sends nothing.
            if (state.get() == STATE_PRINTING) {
                synchronized (lock) {
                    prepareJob();
                    sendPageStart();
                    sendPrintData(pageData);
                    // 请求打印张数上报给服务
                    sendPrintQuantity(currentTask.copies);
                    // The copy count goes after the print data and before the page height, and the
                    // end check comes last.
                    sendPageHeight(pageData);
                    checkEndPage();

                    waitProgressResponse();

                    // For a paused or cancelled job, a 10 ms wait briefly releases lock.
                    if (state.get() == STATE_PAUSED
                            || state.get() == STATE_PRINTER_CANCEL_JOB) {
                        try {
                            lock.wait(10);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            state.set(STATE_ERROR);

            handleException(e);
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
            DebugLogger.log(BasePrinterTask.class.getSimpleName(), "printPage", "end");
        }
    }

    /**
     * Loops while a task is current, unfinished and printing. Each pass reads one page number
     * under lock; a positive number is stored in currentPage and advances the task by exactly one
     * copy, whatever its value. The 10 ms wait then frees lock so pause or cancelJob can run
     * between reads.
     */
    private void waitProgressResponse() {
        DebugLogger.log(BasePrinterTask.class.getSimpleName(), "waitProgressResponse", "begin");
        while (currentTask != null && !currentTask.isFinished()
                && state.get() == STATE_PRINTING) {
            synchronized (lock) {
                int page = readPageNumber(inputStream);
                if (page > 0) {
                    currentPage = page;
                    DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitProgressResponse", "收到页码后，剩余张数：" + currentTask.copies);
                    currentTask.advance();
                    DebugLogger.log(BasePrinterTask.class.getSimpleName(), "waitProgressResponse", "onProgress:" + currentTask.getCopyIndex());
                    reportProgress(currentTask.getPageIndex(), currentTask.getCopyIndex());
                }
                try {
                    lock.wait(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        PagePrintTask task = currentTask;
        DebugLogger.log(BasePrinterTask.class.getSimpleName(), "waitProgressResponse", "剩余张数：" + (task == null ? "null" : task.copies) + "  当前份数:" + currentCopy + " 当前页数:" + currentPageIndex);
        DebugLogger.log(BasePrinterTask.class.getSimpleName(), "waitProgressResponse", "end");
    }

    /**
     * Called from pause while holding lock, and ignores the state. It advances one copy per
     * positive result from waitPrintQuantity and stops at the first non-positive result. A
     * PrinterException such as a timeout or abnormal response is swallowed.
     */
    private void waitLastProgressResponse() {
        DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitLastProgressResponse", "begin");
        try {
            while (currentTask != null && !currentTask.isFinished()) {
                synchronized (lock) {
                    int page = waitPrintQuantity(inputStream);
                    if (page > 0) {
                        currentTask.advance();
                        DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitLastProgressResponse", "onProgress:" + currentTask.getCopyIndex());
                        reportProgress(currentTask.getPageIndex(), currentTask.getCopyIndex());
                    } else {
                        break;
                    }
                    try {
                        lock.wait(10);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

        } catch (JCPrinter.PrinterException e) {
            //ignored
        }


        DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitLastProgressResponse", "end");
    }

    @Override
    public int waitPrintQuantity(InputStream inputStream) {
        try {
            return waitPrintQuantityResponse(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Polls every 100 ms and throws 5644 after 100 polls, about 10 seconds. It returns -1 when the
     * state is error or when a page past pausePage was already seen. With pausePage 3 and
     * currentPage 4 it returns -1 at once, which ends waitLastProgressResponse.
     */
    private int waitPrintQuantityResponse(InputStream inputStream, int timeout, int streamState) throws IOException {
        DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "begin");
        int page;
        while (streamState == 0 && state.get() != STATE_ERROR) {


            DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "currentPage:" + currentPage + "  pausePage:" + pausePage);
            if (currentPage > 0 && currentPage > pausePage) {
                return -1;
            }
            inputStream.available();
            timeout++;
            try {
                if (timeout > 100) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(100);
                page = parseStreamPageNumber(inputStream);
                // A negative parse result keeps polling; a non-negative page is stored in
                // currentPage and returned.
                if (page < 0) {
                    streamState = 0;
                } else {
                    currentPage = page;
                    DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "end");
                    return page;
                }
            } catch (InterruptedException ex) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        DebugLogger.log(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "end");
        return -1;
    }

    @Override
    public int readPageNumber(InputStream inputStream) {
        try {
            waitAvailableData(inputStream, 0, 0);
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            for (int i = 1; i <= 8; i++) {
                byte[] abnormalResponse = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, abnormalResponse)) {
                    CommandConstants.hasError = true;
                    state.set(STATE_ERROR);//如果发生了异常就去报码中断
                    throw new JCPrinter.PrinterException((i) << 8);
                }
            }
            return parsePageNumber(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    private void waitAvailableData(InputStream inputStream, int timeout, int streamState) throws IOException {
        // Polls available() every 10 ms. It returns when bytes arrive, at once on error, or with
        // nothing to read when paused, and throws 5644 after 1000 polls, about 10 seconds.
        // Interrupts are swallowed and polling goes on.
        while (streamState == 0) {
            // Read once per pass so both checks use the same state value.
            int state = this.state.get();
            if (state == STATE_ERROR) {
                break;
            }
            streamState = inputStream.available();
            if (streamState == 0 && state == STATE_PAUSED) {
                break;
            }
            timeout++;
            try {
                if (timeout > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        DebugLogger.log(D110PrintTask.class.getSimpleName(), "pause", "begin");
        if (state.get() == STATE_ERROR) {
            state.set(STATE_PAUSED);
            UpdateStateHolder.getInstance().setIdle(true);
            printCallback.onPause(true);
        } else {
            pausePage = currentPage;
            if (state.get() == STATE_PAUSED) {
                return;
            }
            state.set(BasePrinterTask.STATE_PAUSED);
            synchronized (lock) {
                waitLastProgressResponse();

                if (!isQueueEmpty()) {
                    printCallback.onPause(false);
                } else if (hasPendingPages()) {
                    printCallback.onPause(true);
                    UpdateStateHolder.getInstance().setIdle(true);
                } else {
                    printCallback.onPause(false);
                }
            }
        }
        DebugLogger.log(D110PrintTask.class.getSimpleName(), "pause", "end");
    }

    // 此方法是页码解析方法
    private int parseStreamPageNumber(InputStream inputStream) {
        try {
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            for (int i = 1; i <= 8; i++) {
                byte[] abnormalResponse = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, abnormalResponse)) {
                    CommandConstants.hasError = true;
                    state.set(STATE_ERROR);//如果发生了异常就去报码中断
                    throw new JCPrinter.PrinterException((i) << 8);
                }
            }
            return parsePageNumber(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }
}
