package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * The SDK's logger: each line is "method: message" under the caller's tag. DebugLogger is the
 * same logger under another name.
 */
public class SdkLogger {

    /**
     * This is the same as debug: it logs at debug level.
     */
    public static void log(String tag, String method, String msg) {
        debug(tag, method, msg);
    }

    /** msg may also be a number or an exception, as the print job logs them. */
    public static void debug(String tag, String method, Object msg) {
        // String concatenation turns msg into text with String.valueOf, so a null msg logs as
        // "null".
        Log.d(tag, method + ": " + msg);
    }

    public static void info(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
    }

    public static void warn(String tag, String method, String msg) {
        Log.w(tag, method + ": " + msg);
    }

    public static void error(String tag, String method, String msg) {
        Log.e(tag, method + ": " + msg);
    }
}
