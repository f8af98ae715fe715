package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files the SDK ships as assets.
 */
public class FileUtil {

    /**
     * Copies assets/assetDir/fileName into destDir under the same name; false when the asset
     * cannot be read or the copy cannot be written.
     */
    public static boolean copyAssetFile(Context context, String assetDir, String fileName, String destDir) {
        // Both streams close even when the copy fails, and a file of the same name in destDir is
        // overwritten.
        try (InputStream in = context.getAssets().open(assetDir + "/" + fileName);
             OutputStream out = new FileOutputStream(new File(destDir, fileName))) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in chunks of up to 8192 bytes until read reports the end with -1.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            // A write that fails midway can leave a partly written file in destDir.
            return false;
        }
    }
}
