package com.melbebex.www.jcprintersdk.printerstub;

import android.app.Application;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's package (test and example code): an app built with this library carries
 * the library's assets (src/main/assets) in its apk. Robolectric runs without a built apk, so the
 * app has none; this packs them into a zip under assets/ and adds it to the app's AssetManager.
 */
public final class AppAssets {
    private AppAssets() {
    }

    public static void install(Application app) throws IOException {
        Path assets = Paths.get("src", "main", "assets");
        File apk = File.createTempFile("app-assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
             Stream<Path> walk = Files.walk(assets)) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry("assets/" + assets.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
    }
}
