/*
 * Runs a print task the way the job manager does and records what it reports. commit queues pages
 * built by the task; startAsync or startSync starts the job and hands pages to the task on a
 * single print thread. The PrintCallback methods collect progress and errors, which await polls.
 * Those lists are copy-on-write because the task reports from its own threads while the test
 * thread reads them, and stop interrupts the print thread.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: drives a print task as JCPrinter.PrintJobManager does (one print thread, a page
 * queue, pages handed back on error sent again first) and records what the task reports.
 */
class PrintJobDriver implements PrintCallback {
    final LinkedBlockingDeque<PagePrintTask> queue = new LinkedBlockingDeque<>();
    final List<String> progress = new CopyOnWriteArrayList<>();
    final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final ExecutorService printThread = Executors.newSingleThreadExecutor();

    /** Queues a page as commitData does: generatePageData, then a PagePrintTask of copies. */
    void commit(BasePrinterTask task, int pageIndex, String data, double widthMm, double heightMm, int copies) {
        // With widthMm 48, heightMm 15 and copies 2 this gives
        // {"printerImageProcessingInfo":{"width":48.0,"height":15.0,"printQuantity":2}}, as a
        // double concatenates with its decimal.
        String info = "{\"printerImageProcessingInfo\":{\"width\":" + widthMm + ",\"height\":" + heightMm
                + ",\"printQuantity\":" + copies + "}}";
        queue.add(new PagePrintTask(pageIndex, task.generatePageData(data, info, 1), copies));
    }

    /** restartPrintLoopAsync: setNeedDataCallBack, startJob, then startPrinting on the print thread. */
    void startAsync(final ProtocolV3PrinterTask task, InputStream in, OutputStream out) {
        // Holds the pages handed back through onError; need() takes these before new ones from the
        // queue, so a failed page is sent again first.
        final List<PagePrintTask> pending = new ArrayList<>();
        task.setNeedDataCallBack(new NeedDataCallBack() {
            @Override
            public void need() {
                // Runs on the same single thread as startPrinting, so commitPage and startPrinting
                // never run at once.
                printThread.execute(() -> {
                    try {
                        PagePrintTask page;
                        synchronized (pending) {
                            page = pending.isEmpty() ? null : pending.remove(0);
                        }
                        // With nothing pending and the queue still empty after 2 s, commitPage
                        // gets null.
                        task.commitPage(page != null ? page : queue.poll(2, TimeUnit.SECONDS));
                    } catch (InterruptedException ignored) {
                    }
                });
            }

            @Override
            public void onError(ArrayList<PagePrintTask> tasks) {
                // Both reads and writes of pending take this lock, whichever thread makes them.
                synchronized (pending) {
                    pending.addAll(tasks);
                }
            }
        });
        // startJob runs on the caller's thread before startPrinting is queued.
        task.startJob(this, in, out);
        printThread.execute(task::startPrinting);
    }

    /** restartPrintLoop: startJob, then commitData for each page until it is printed. */
    void startSync(final BasePrinterTask task, InputStream in, OutputStream out) {
        task.startJob(this, in, out);
        printThread.execute(() -> {
            try {
                // The loop ends at the first reported error or when stop interrupts the thread.
                while (!Thread.currentThread().isInterrupted() && errors.isEmpty()) {
                    PagePrintTask page = queue.poll(2, TimeUnit.SECONDS);
                    if (page != null) {
                        task.commitData(page, "", "");
                        // An unfinished page goes back to the front, so it is committed again
                        // before any later page.
                        if (!page.isFinished()) {
                            queue.addFirst(page);
                        }
                    }
                }
            } catch (InterruptedException ignored) {
            }
        });
    }

    /** Waits until count copies are reported or an error came. */
    boolean await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (progress.size() < count && errors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // False when an error or the deadline ended the wait first.
        return progress.size() >= count;
    }

    void stop() {
        printThread.shutdownNow();
    }

    @Override
    public void onProgress(int index, int printQuantity, HashMap<String, Object> hashMap) {
        // Recorded as "page.copy", so the first copy of page 2 is "2.1".
        progress.add(index + "." + printQuantity);
    }

    @Override
    public void onError(int errorCode) {
        errors.add(errorCode);
    }

    @Override
    public void onError(int errorCode, int printState) {
    }

    @Override
    public void onRibbonUsed(double ribbonLen) {
    }

    @Override
    public void onPause(boolean pause) {
    }

    @Override
    public void onResume(boolean resume) {
    }

    @Override
    public void onBufferFree(int pageIndex, int bufferSize) {
    }

    @Override
    public void onConcelJob(boolean success) {
    }
}
