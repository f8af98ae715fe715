package com.melbebex.www.jcprintersdk.util;

/**
 * Searches in replies.
 */
public class DataResloveUtil {

    /**
     * Returns the first index where pattern occurs in data, or -1 if either array is null or
     * empty. For example, searching {1,2,3,2,3} for {2,3} returns 1.
     */
    public static int getByteIndexOf(byte[] data, byte[] pattern) {

        if (data == null || pattern == null || data.length == 0 || pattern.length == 0) {
            return -1;
        }
        int len = data.length;
        int i = 0;
        int j;
        while (i < len) {
            // The length test keeps the inner comparison within data when a match would run past
            // its end.
            if (data[i] == pattern[0] && i + pattern.length <= len) {
                // The empty body only advances j; it stops at the first differing byte, so j
                // reaches pattern.length only when every pattern byte matched.
                for (j = 1; j < pattern.length && (data[i + j] == pattern[j]); j++) {

                }
                if (j == pattern.length)
                    return i;
            }
            // A failed match restarts one byte later, so a match that overlaps a failed partial
            // match is still found.
            i++;
        }
        return -1;

    }
}
