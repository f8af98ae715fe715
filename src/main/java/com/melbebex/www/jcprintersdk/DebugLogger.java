/*
 * Forwards every logging call to SdkLogger under other method names; it keeps no state, so the
 * calls need no order.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * The SDK's logger under its other name: every call hands on to SdkLogger.
 */
public class DebugLogger {

    public static void log(String tag, String method, String msg) {
        SdkLogger.log(tag, method, msg);
    }

    /**
     * Despite its name, this logs at SdkLogger's info level, the same as info below.
     */
    public static void logDebug(String tag, String method, String msg) {
        SdkLogger.info(tag, method, msg);
    }

    public static void debug(String tag, String method, String msg) {
        SdkLogger.debug(tag, method, msg);
    }

    public static void info(String tag, String method, String msg) {
        SdkLogger.info(tag, method, msg);
    }

    public static void error(String tag, String method, String msg) {
        SdkLogger.error(tag, method, msg);
    }

    /**
     * Log.getStackTraceString renders the throwable's full stack trace as text, which is then
     * logged at error level.
     */
    public static void logException(String tag, String method, Throwable e) {
        SdkLogger.error(tag, method, Log.getStackTraceString(e));
    }
}
