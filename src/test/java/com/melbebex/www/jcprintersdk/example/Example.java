package com.melbebex.www.jcprintersdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.melbebex.www.jcprintersdk.JCPrinterSdk;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printerstub.AppAssets;
import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example (README "Example"): an app's run of the SDK against the printer stand-in, under
 * Robolectric. It prints what each step returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Each step's result is only printed; run asserts nothing.
     */
    private static void say(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrinterStandIn printer = new PrinterStandIn("LP4-01", 0x0305, 4);
        printer.serveTcp();

        // init (AppAssets puts the library's assets into the app, as an app's build does)
        AppAssets.install(app);
        JCPrinterSdk sdk = JCPrinterSdk.getInstance(new Callback() {
            public void onConnectSuccess(String address, int connectMode) { say("onConnectSuccess", address + " mode " + connectMode); }
            public void onDisConnect() { say("onDisConnect", ""); }
            public void onFirmErrors() { say("onFirmErrors", ""); }
        });
        say("connect(application)", sdk.connect(app));

        // search: the stand-in announces itself once the SDK listens
        CountDownLatch searched = new CountDownLatch(1);
        PrinterDevice[] found = new PrinterDevice[1];
        sdk.searchPrinters(new ScanCallback() {
            public void onScan(PrinterDevice device) {
                found[0] = device;
                say("onScan", device.getDeviceName() + " at " + device.getDeviceAddress() + ":" + device.port);
            }
            public void onFinish() { searched.countDown(); }
        });
        // Gives the search time to start listening; an announcement made before that is not heard.
        Thread.sleep(500);
        printer.announce();
        // The wait's result is not checked, so a missed announcement leaves found[0] null for the
        // next step.
        searched.await(15, TimeUnit.SECONDS);

        // connect over Wi-Fi to the printer found
        say("connectWifi", sdk.connectWifi(found[0].getDeviceAddress(), found[0].port));
        // Runs the connect callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // print two pages: one from data, one bitmap, once the job asks for pages
        CountDownLatch ready = new CountDownLatch(1);
        // One onProgress for each of the two pages.
        CountDownLatch printed = new CountDownLatch(2);
        PrintCallback job = new PrintCallback() {
            public void onProgress(int index, int copies, HashMap<String, Object> map) {
                say("onProgress", "page " + index + " copy " + copies);
                printed.countDown();
            }
            public void onError(int errorCode) { say("onError", errorCode); }
            public void onError(int errorCode, int printState) { say("onError", errorCode + ", state " + printState); }
            public void onRibbonUsed(double ribbonLen) { }
            public void onPause(boolean pause) { }
            public void onResume(boolean resume) { }
            public void onBufferFree(int pageIndex, int bufferSize) {
                say("onBufferFree", "next page " + pageIndex);
                ready.countDown();
            }
            public void onConcelJob(boolean success) { say("onConcelJob", success); }
        };
        sdk.setPrintSpeed(2);
        sdk.startJob(3, 1, 1, job); // density 3, label type 1 (gap), print mode 1
        ready.await(10, TimeUnit.SECONDS);
        // a 48 x 10 mm page: base64 of its 1-bit rows (8 dots/mm: 48 bytes a row, 80 rows)
        byte[] rows = new byte[48 * 80];
        // Rows 20 to 59 (bytes 960 to 2879) are 0xF0: the first 4 of every 8 dots are inked.
        Arrays.fill(rows, 48 * 20, 48 * 60, (byte) 0xF0);
        String info = "{\"printerImageProcessingInfo\":{\"width\":48,\"height\":10,\"printQuantity\":1}}";
        sdk.commitData(Collections.singletonList(Base64.encodeToString(rows, Base64.NO_WRAP)), Collections.singletonList(info));
        // 384 x 80 dots is 48 x 10 mm at 8 dots/mm; rows 30 to 49 are black.
        int[] pixels = new int[384 * 80];
        Arrays.fill(pixels, Color.WHITE);
        Arrays.fill(pixels, 384 * 30, 384 * 50, Color.BLACK);
        Bitmap label = Bitmap.createBitmap(pixels, 384, 80, Bitmap.Config.ARGB_8888);
        // page type 0, 48 x 10 mm, 1 copy, label type 1, gap 0, print mode 1, strategy 0, no EPC
        sdk.commitPage(0, label, 48, 10, 1, 1, 0, 1, 0, "");
        // Up to 200 x 50 ms = 10 s, idling the main looper so the progress callbacks get
        // delivered.
        for (int i = 0; i < 200 && printed.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        say("endJob", sdk.endJob());
        say("the printer printed", printer.printed());

        // queries
        say("getPrinterValue", sdk.getPrinterValue());
        say("getPrinterStatusMap", sdk.getPrinterStatusMap());
        say("getPrinterCode", sdk.getPrinterCode());
        say("isPrinterReady", sdk.isPrinterReady());

        // release
        sdk.release();
        shadowOf(Looper.getMainLooper()).idle();
        printer.close();
    }
}
