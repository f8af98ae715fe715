package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * The three printer families driven through other makers' SDKs, driven the way JCPrinter does it:
 * connect, the job's label type / print mode / density, startJob, a bitmap page through
 * generatePageData and commitData, endJob.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyPrinterTest {
    private static final String MAC = "00:11:22:33:44:55";
    /** The SNBC page report: page 1, page-end flag 0 (printed), no status bits. */
    private static final String PAGE_PRINTED = "\u000200001 0 00 000000\u0003\r\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the callbacks heard, in order. */
    private final List<String> heard = new ArrayList<>();

    private final Callback link = new Callback() {
        public void onConnectSuccess(String address, int connectMode) { heard.add("connected " + address); }
        public void onDisConnect() { heard.add("disconnected"); }
        public void onFirmErrors() { }
    };

    private final PrintCallback job = new PrintCallback() {
        public void onProgress(int index, int copies, HashMap<String, Object> map) { heard.add("page " + index + " copy " + copies); }
        public void onError(int errorCode) { heard.add("error " + errorCode); }
        public void onError(int errorCode, int printState) { }
        public void onRibbonUsed(double ribbonLen) { }
        public void onPause(boolean pause) { }
        public void onResume(boolean resume) { }
        public void onBufferFree(int pageIndex, int bufferSize) { }
        public void onConcelJob(boolean success) { }
    };

    /** The one RFCOMM socket the shadow Bluetooth device hands out. */
    private static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** A 2 x 1 mm label layout (16 x 8 dots). */
    private static Bitmap layout() {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static String drain(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int n = sink.read(bytes);
        return new String(bytes, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1);
    }

    private static int count(CharSequence text, String what) {
        int n = 0;
        for (int i = text.toString().indexOf(what); i >= 0; i = text.toString().indexOf(what, i + 1)) n++;
        return n;
    }

    /** An 82-byte ~HS answer whose first line holds these fields. */
    private static String snbcStatus(String fields) {
        String head = "\u0002" + fields + "\u0003\r\n\u0002001,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n\u0002";
        return head + "0".repeat(82 - head.length() - 3) + "\u0003\r\n";
    }

    private static Thread snbcPrinter(StringBuffer seen, String... statuses) throws IOException {
        return snbcPrinter(seen, 0, statuses);
    }

    /**
     * Plays an SNBC printer on the socket: answers each ~HS with the next status, each printed
     * label with a page report (with a pause, each answer in two pieces that far apart), and
     * keeps what it got in seen.
     */
    private static Thread snbcPrinter(StringBuffer seen, int pause, String... statuses) throws IOException {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        Thread printer = new Thread(() -> {
            byte[] buf = new byte[512];
            int asked = 0, printed = 0;
            try {
                for (int n; (n = sink.read(buf)) > 0; ) {
                    seen.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    for (; asked < count(seen, "~HS"); asked++) {
                        answer(feeder, statuses[Math.min(asked, statuses.length - 1)], pause);
                    }
                    for (; printed < count(seen, ",N^XZ"); printed++) {
                        answer(feeder, PAGE_PRINTED, pause);
                    }
                }
            } catch (IOException | InterruptedException stopped) {
            }
        });
        printer.setDaemon(true);
        printer.start();
        return printer;
    }

    private static void answer(OutputStream feeder, String text, int pause) throws IOException, InterruptedException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        int half = pause > 0 ? bytes.length / 2 : bytes.length;
        feeder.write(bytes, 0, half);
        Thread.sleep(pause);
        feeder.write(bytes, half, bytes.length - half);
    }

    @Test
    public void zpDriverPrintsABitmapPageOnItsSocket() throws Exception {
        BluetoothPrinterAdapter driver = new BluetoothPrinterAdapter(app);
        assertTrue(driver.connect(MAC));
        assertEquals(3, driver.getConnectState());
        assertTrue(driver.getPrintStrategy() < 2);
        BitmapPrintController task = (BitmapPrintController) driver.getPrintTask();
        assertSame(task, driver.getPrintTask());

        assertEquals(-3, task.setLabelType(7));
        assertEquals(0, task.setLabelType(2));
        driver.setDensity(9);
        task.startJob(job, null, null);
        Object page = task.generatePageData(0, layout(), 2, 1, 1, 0, 0, 0, 0);
        task.commitData(new PagePrintTask(1, page, 1), "", "");
        assertTrue(task.endJob(null, null, job));
        shadowOf(Looper.getMainLooper()).idle();

        String sent = drain(socket());
        // density clamped to 5, label type 2 is the printer's 5, then 8 rows of 2 bytes
        assertEquals("DENSITY 5\r\nBITMAP 0 0 16 8 0 5\r\n".length() + 16, sent.length());
        assertTrue(sent.startsWith("DENSITY 5\r\nBITMAP 0 0 16 8 0 5\r\n"));
        assertEquals(List.of("page 1 copy 1"), heard);
        driver.disconnect();
        assertEquals(0, driver.getConnectState());
    }

    @Test
    public void zpCancelFromAnotherThreadEndsThePageLoop() throws Exception {
        BitmapPrintController task = new BitmapPrintController(new zpBluetoothPrinter(app), app);
        task.startJob(job, null, null);
        Object page = task.generatePageData(0, layout(), 2, 1, 1, 0, 0, 0, 0);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread printing = new Thread(() -> {
            try {
                task.commitData(new PagePrintTask(1, page, 1000), "", "");
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        printing.start();
        Thread.sleep(100);
        assertTrue(task.cancelJob(null, null, job));
        printing.join(5000);
        assertFalse(printing.isAlive());
        assertNull(failure.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zpDriverPrintsADataPageAsItsRows() throws Exception {
        BluetoothPrinterAdapter driver = new BluetoothPrinterAdapter(app);
        assertTrue(driver.connect(MAC));
        BitmapPrintController task = (BitmapPrintController) driver.getPrintTask();
        task.startJob(job, null, null);
        byte[] rows = new byte[16];
        rows[0] = (byte) 0x80;
        rows[15] = 0x01;
        Object page = task.generatePageData(android.util.Base64.encodeToString(rows, android.util.Base64.NO_WRAP),
                "{\"printerImageProcessingInfo\":{\"width\":2,\"height\":1}}", 0);
        task.commitData(new PagePrintTask(1, page, 1), "", "");
        shadowOf(Looper.getMainLooper()).idle();

        String sent = drain(socket());
        assertEquals(new String(rows, StandardCharsets.ISO_8859_1), sent.substring(sent.length() - 16));
        assertEquals(List.of("page 1 copy 1"), heard);
        driver.disconnect();
    }

    @Test
    public void detongDriverReportsItsLinkAndPrintsEachCopy() throws Exception {
        DzPrinterCore driver = new DzPrinterCore(link);
        assertTrue(driver.getPrinter().openPrinterByAddress(new IDzPrinter.PrinterAddress(MAC, IDzPrinter.AddressType.SPP)));
        assertTrue(driver.getPrintStrategy() < 2);
        DetongPrinterCore task = (DetongPrinterCore) driver.getPrintTask();

        assertEquals(-3, task.setLabelType(4));
        assertEquals(0, task.setLabelType(2));
        task.setDensity(0);
        task.startJob(job, null, null);
        Object page = task.generatePageData(0, layout(), 2, 1, 2, 0, 0, 0, 0);
        task.commitData(new PagePrintTask(1, page, 2), "", "");
        shadowOf(Looper.getMainLooper()).idle();
        String pageBytes = "PAGE 16 8 1 2\r\n";
        String sent = drain(socket());
        assertEquals(2 * (pageBytes.length() + 16), sent.length());
        assertEquals(2, count(sent, pageBytes));

        // the link is gone: the next page stops the job with 5888
        driver.getPrinter().closePrinter();
        task.startJob(job, null, null);
        task.commitData(new PagePrintTask(2, page, 1), "", "");
        assertEquals(List.of("connected " + MAC, "page 1 copy 1", "page 1 copy 2", "disconnected", "error 5888"), heard);
    }

    @Test
    public void snbcDriverPrintsALabelAndCountsThePrintersPageReport() throws Exception {
        XinbeiyangPrinter driver = new XinbeiyangPrinter(app, link);
        assertTrue(driver.connect(MAC));
        StringBuffer seen = new StringBuffer();
        Thread printer = snbcPrinter(seen, snbcStatus("030,0,0,0245,000,0,0,0,000,0,0,0"));
        try {
            SnbcPrintTask task = (SnbcPrintTask) driver.getPrintTask();
            assertEquals(0, task.setLabelType(1));
            assertEquals(-3, task.setLabelType(5));
            assertTrue(driver.setPrintMode(2));
            assertFalse(driver.setPrintMode(3));
            assertTrue(task.setDensity(12));
            task.startJob(job, null, null);
            Object page = task.generatePageData(0, layout(), 2, 1, 1, 0, 0, 0, 0);
            task.commitData(new PagePrintTask(1, page, 1), "", "");
            assertTrue(task.endJob(null, null, job));
            driver.disconnect();
        } finally {
            // it reads what is left before it sees the interrupt
            printer.interrupt();
            printer.join();
        }
        String sent = seen.toString();
        String[] inOrder = {"^XA^MNY^XZ", "^XA^MTT^XZ", "~SD12", "~HS", "^XA^PON^PW16^LL8^FO0,0^GFA,16,16,2,", "^FS^PQ1,0,1,N^XZ", "~JA"};
        for (int i = 0, at = 0; i < inOrder.length; i++) {
            at = sent.indexOf(inOrder[i], at);
            assertTrue(inOrder[i] + " in " + sent, at >= 0);
        }
        assertEquals(List.of("connected " + MAC, "page 1 copy 1", "disconnected"), heard);
    }

    @Test
    public void snbcPrinterAnsweringInPiecesStillPrints() throws Exception {
        XinbeiyangPrinter driver = new XinbeiyangPrinter(app, link);
        assertTrue(driver.connect(MAC));
        Thread printer = snbcPrinter(new StringBuffer(), 300, snbcStatus("030,0,0,0245,000,0,0,0,000,0,0,0"));
        try {
            SnbcPrintTask task = (SnbcPrintTask) driver.getPrintTask();
            task.startJob(job, null, null);
            task.commitData(new PagePrintTask(1, task.generatePageData(0, layout(), 2, 1, 1, 0, 0, 0, 0), 1), "", "");
            driver.disconnect();
        } finally {
            printer.interrupt();
            printer.join();
        }
        assertEquals(List.of("connected " + MAC, "page 1 copy 1", "disconnected"), heard);
    }

    @Test
    public void snbcStatusNeedsTwelveFieldsAndTheTaskNeedsNoLooper() throws Exception {
        XinbeiyangPrinter driver = new XinbeiyangPrinter(app, link);
        assertTrue(driver.connect(MAC));
        SnbcPrintTask task = (SnbcPrintTask) driver.getPrintTask();
        assertEquals(1, task.readStatus(null));
        Thread printer = snbcPrinter(new StringBuffer(),
                snbcStatus("030,0,0,0245,000,0,0,0,000,0,0,1"), snbcStatus("030,0,0,0245,000,0,0,0,000,0,0"));
        try {
            byte[] status = new byte[2];
            assertEquals(0, task.readStatus(status));
            assertEquals(0x08, status[0]);
            assertEquals(1, task.readStatus(status));
        } finally {
            printer.interrupt();
        }

        // JCPrinter may build the driver's task on a thread without a Looper
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                new XinbeiyangPrinter(app, null).getPrintTask();
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        worker.start();
        worker.join();
        assertNull(failure.get());
    }

    @Test
    public void connectingToAPrinterThatDoesNotAnswerFails() throws Exception {
        // the shadow socket fails its connect once closed
        shadowOf(socket()).setConnectException(new IOException("no answer"));
        socket().close();
        assertFalse(new BluetoothPrinterAdapter(app).connect(MAC));
        DzPrinterCore detong = new DzPrinterCore(link);
        assertFalse(detong.getPrinter().openPrinterByAddress(new IDzPrinter.PrinterAddress(MAC, IDzPrinter.AddressType.SPP)));
        assertEquals(IDzPrinter.PrinterState.Disconnected, detong.getPrinter().getPrinterState());
        assertFalse(new XinbeiyangPrinter(app, link).connect(MAC));
        assertTrue(heard.isEmpty());
    }
}
