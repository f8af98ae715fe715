package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pools. Each call gives a new single-thread pool, so a task that runs for as long as the
 * link (the heartbeat) never holds up another.
 */
public class ThreadUtil {

    public static ExecutorService getSingleThreadPool() {
        return Executors.newSingleThreadExecutor();
    }

    /**
     * A single-thread pool whose thread has the name; a ThreadPoolExecutor, as the print task's
     * sender keeps it.
     */
    public static ThreadPoolExecutor getSingleThreadPool(String name) {
        // One core thread and an unbounded queue, so tasks run one at a time in order and are
        // never rejected. Every thread this pool creates has the same name.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> new Thread(r, name));
    }
}
