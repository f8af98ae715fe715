package com.melbebex.www.jcprintersdk.util;

/**
 * Searches in replies.
 */
public class DataResloveUtil {

    /**
     * Returns the first index where byte_2 occurs in byte_1, or -1 if either array is null or
     * empty. For example, searching {1,2,3,2,3} for {2,3} returns 1.
     */
    public static int getByteIndexOf(byte[] byte_1, byte[] byte_2) {

        if (byte_1 == null || byte_2 == null || byte_1.length == 0 || byte_2.length == 0) {
            return -1;
        }
        int len = byte_1.length;
        int i = 0;
        int j;
        while (i < len) {
            // The length test keeps the inner comparison within byte_1 when a match would run past
            // its end.
            if (byte_1[i] == byte_2[0] && i + byte_2.length <= len) {
                for (j = 1; j < byte_2.length && (byte_1[i + j] == byte_2[j]); j++) {

                }
                if (j == byte_2.length)
                    return i;
            }
            i++;
        }
        return -1;

    }
}
