package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pools. Each call gives a new single-thread pool, so a task that runs for as long as the
 * link (the heartbeat) never holds up another.
 */
public class ThreadUtil {

    public static ExecutorService getSingleThreadPool() {
        return Executors.newSingleThreadExecutor();
    }

    public static ExecutorService getSingleThreadPool(String name) {
        return Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }
}
