// Stand-in for a vendor SDK we do not have (the printer maker's native image-processing library):
// only the one call this project makes. It records what it was given and succeeds only when the
// font folder exists.
package com.jingchen.jcimagesdk;

import java.io.File;

public final class JcImageSdkApi {
    /** The library path and font folder of the last call. */
    public static volatile String libraryPath;
    public static volatile String fontFolder;

    private JcImageSdkApi() {
    }

    /**
     * Sets up image processing with the native library path and the folder of fonts to render with.
     * @return 0 on success, -1 when the font folder does not exist
     */
    public static int initImageProcessingDefault(String libPath, String fontDir) {
        libraryPath = libPath;
        fontFolder = fontDir;
        return fontDir != null && new File(fontDir).isDirectory() ? 0 : -1;
    }
}
