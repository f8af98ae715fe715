package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.Base64;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printerstub.AppAssets;
import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test fixture: the SDK as an app holds it (getInstance with a link callback, connect(application)
 * with the library's assets in the app) and the printer stand-in; what the link and job callbacks
 * heard, in order.
 */
public abstract class SdkFixture {
    static final String MAC = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks arrive on SDK threads while the test reads the list.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    JCPrinterSdk sdk;
    PrinterStandIn printer;

    final Callback link = new Callback() {
        public void onConnectSuccess(String address, int connectMode) { heard.add("connected " + connectMode); }
        public void onDisConnect() { heard.add("disconnected"); }
        public void onFirmErrors() { heard.add("firmware error"); }
    };

    final PrintCallback job = new PrintCallback() {
        public void onProgress(int index, int copies, HashMap<String, Object> map) { heard.add("page " + index + "." + copies); }
        public void onError(int errorCode) { heard.add("error " + errorCode); }
        public void onError(int errorCode, int printState) { heard.add("error " + errorCode + " state " + printState); }
        public void onRibbonUsed(double ribbonLen) { }
        public void onPause(boolean pause) { heard.add("pause " + pause); }
        public void onResume(boolean resume) { }
        public void onBufferFree(int pageIndex, int bufferSize) { heard.add("free " + pageIndex); }
        public void onConcelJob(boolean success) { heard.add("job closed " + success); }
    };

    @Before
    public void setUpSdk() throws Exception {
        // The SDK is a singleton; clearing it makes getInstance build one with this test's
        // callback.
        JCPrinterSdk.instance = null;
        sdk = JCPrinterSdk.getInstance(link);
        // The assets must be in the app before connect, which copies the fonts from them.
        AppAssets.install(app);
        assertTrue(sdk.connect(app));
    }

    @After
    public void tearDownSdk() {
        sdk.release();
        if (printer != null) {
            printer.close();
        }
    }

    /** Connects over Wi-Fi to the stand-in; returns connectWifi's result. */
    int wifi(PrinterStandIn standIn) throws Exception {
        printer = standIn;
        return sdk.connectWifi("127.0.0.1", printer.serveTcp());
    }

    /** Connects over Bluetooth SPP to a device named as the stand-in, which serves its socket. */
    int bluetooth(PrinterStandIn standIn) throws Exception {
        printer = standIn;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The device name is set before connecting; the SDK picks its printer driver by that name.
        shadowOf(device).setName(printer.name);
        printer.serve(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return sdk.connectBluetooth(MAC);
    }

    /** A page for commitData of width x height mm at 8 dots/mm, rows from..to inked: data, settings. */
    static String[] page(int widthMm, int heightMm, int copies, int from, int to) {
        // widthMm bytes per row and heightMm * 8 rows; 48 x 10 gives 80 rows of 48 bytes, or 3840
        // bytes.
        byte[] rows = new byte[widthMm * heightMm * 8];
        // Rows from to to - 1 are inked: 20..60 gives 40 inked rows.
        Arrays.fill(rows, widthMm * from, widthMm * to, (byte) 0xFF);
        // NO_WRAP keeps the Base64 text free of line breaks.
        return new String[]{Base64.encodeToString(rows, Base64.NO_WRAP), "{\"printerImageProcessingInfo\":{\"width\":"
                + widthMm + ",\"height\":" + heightMm + ",\"printQuantity\":" + copies + "}}"};
    }

    /** Runs the main looper until what is asked holds (at most 20 s); whether it held. */
    boolean await(BooleanSupplier what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Callbacks posted to the main looper run only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (what.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the callbacks heard this; fails if they did not. */
    void expect(String what) throws InterruptedException {
        assertTrue(what + " not in " + heard, await(() -> heard.contains(what)));
    }
}
