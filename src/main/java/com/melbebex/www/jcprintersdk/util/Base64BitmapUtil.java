package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Decodes images sent as base64 text.
 */
public class Base64BitmapUtil {

    /**
     * @return the decoded image, or null if the text is not base64 of an image
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        try {
            // Base64.decode throws IllegalArgumentException on bad base64, and decodeByteArray
            // returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
