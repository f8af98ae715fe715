package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** The print tasks against the printer stand-in over a stream pair, driven as the print job drives them. */
@RunWith(RobolectricTestRunner.class)
public class PrintTaskTest {
    /**
     * Both copies of a page are reported before the next page.
     */
    private static final List<String> THREE_PAGES_TWO_COPIES = Arrays.asList("1.1", "1.2", "2.1", "2.2", "3.1", "3.2");

    private PrinterStandIn printer;
    private BluetoothConnection link;
    private InputStream in;
    private OutputStream out;
    private final PrintJobDriver job = new PrintJobDriver();

    /** The stand-in on the other end of the Bluetooth link's stream pair (the Robolectric RFCOMM socket). */
    private void connect(PrinterStandIn standIn, String mac) throws IOException {
        printer = standIn;
        printer.serve(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        link = new BluetoothConnection(mac);
        assertTrue(link.connect());
        in = link.getInputStream();
        out = link.getOutputStream();
    }

    /** A 48 x 15 mm page (384 dots, 120 rows at 8 dots/mm) with 20 inked rows, as commitData's data string. */
    private static String page() {
        // 48 bytes per row is 384 dots; 120 rows is 15 mm.
        byte[] rows = new byte[48 * 120];
        for (int row = 10; row < 30; row++) {
            // Rows 10 to 29 get their first 4 bytes (32 dots) inked: 20 inked rows, as
            // printsThreePages checks.
            Arrays.fill(rows, row * 48, row * 48 + 4, (byte) 0xFF);
        }
        return Base64.getEncoder().encodeToString(rows);
    }

    /**
     * A job of three pages of copies each, the first pages of it queued, with the printer's buffer
     * and packet sizes as the connect reads them.
     */
    private void printAsync(ProtocolV3PrinterTask task, int pages, int copies) {
        task.setCacheSize(printer.cacheRows, printer.packetRows);
        task.setPacketParams(printer.sendBytes, printer.sendInterval);
        // The total always covers three pages, even when fewer are queued.
        task.setTotalQuantityOfPrints(3 * copies);
        for (int i = 1; i <= pages; i++) {
            job.commit(task, i, page(), 48, 15, copies);
        }
        job.startAsync(task, in, out);
    }

    @After
    public void tearDown() {
        // A cancelled Wi-Fi job leaves the cancel flag set until the next job starts.
        DataSendWiFi.sCancelJob = false;
        job.stop();
        link.close();
        printer.close();
    }

    /** Three pages through the on-demand path: a report per copy, the rows and copies at the printer. */
    private void printsThreePages(ProtocolV3PrinterTask task, int version, int copies, List<String> reports) throws Exception {
        // The MAC ends in the protocol version, so each protocol gets its own device address.
        connect(new PrinterStandIn("B21-P1", 775, version), "00:11:22:33:44:0" + version);
        printAsync(task, 3, copies);
        assertTrue(job.await(3 * copies, 20000));
        // The errors are the failure message, so a mismatch shows the codes reported.
        assertEquals(job.errors.toString(), reports, job.progress);
        int printed = 0;
        for (PrinterStandIn.Page page : printer.printed()) {
            assertEquals(120, page.rows);
            assertEquals(20, page.inkedRows);
            printed += page.copies;
        }
        assertEquals(3 * copies, printed);
        // Ending the job succeeds only after every copy has been reported.
        assertTrue(task.endJob(out, in, job));
    }

    @Test
    public void protocolV4TaskPrintsEachPageAndReportsIt() throws Exception {
        // The V4 task a protocol-4 printer gets (ConfigurablePrinter): its page size carries the copies.
        printsThreePages((ProtocolV3PrinterTask) new ConfigurablePrinter(4).getPrintTask(), 4, 2, Arrays.asList("1.1", "1.2", "2.1", "2.2", "3.1", "3.2"));
    }

    @Test
    public void protocolV4TaskWithAOneCharacterSuperRfidReportsEachPage() throws Exception {
        // The printer's config names its model and gives one superRfid flag.
        ConfigBean config = new ConfigBean();
        config.printerModel = "B21-P1";
        config.superRfid = "0";
        config.printerWidth = 384;
        config.printerDpi = 203;
        config.printerPosition = 2;
        PageSendTask task = new PageSendTask();
        // The config is applied before the page size and copies are set.
        task.applyConfig(config);
        printsThreePages(task, 4, 2, THREE_PAGES_TWO_COPIES);
    }

    @Test
    public void dot384TaskPrintsEveryCopyAndReportsEach() throws Exception {
        printsThreePages(Dot384PrintLayout.getInstance(), 3, 2, THREE_PAGES_TWO_COPIES);
    }

    @Test
    public void statusRepliesCutShortPastTheIdleLimitReport5644() throws Exception {
        connect(new PrinterStandIn("B21-P1", 775, 3), "00:11:22:33:44:17");
        // The link loses the tail (AA AA) of each page status: every poll finds it incomplete.
        in = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                // i + 3 stays inside the read, so b[i + 3] can be read as the frame's length byte.
                for (int i = off; i + 3 < off + n; i++) {
                    // Only a frame read whole in one call is changed; with a length of 2, b[i + 7]
                    // is cleared.
                    if (b[i] == 0x55 && b[i + 1] == 0x55 && b[i + 2] == (byte) 0xB3 && i + b[i + 3] + 6 < off + n) {
                        b[i + b[i + 3] + 5] = 0;
                    }
                }
                return n;
            }
        };
        ProtocolV3PrinterTask task = new Dot384PrintLayout();
        // A small idle limit lets the incomplete polls end the job well within the 10 s wait.
        task.idleLimit = 5;
        printAsync(task, 1, 1);
        // The wait's result is ignored; the job is expected to end with an error, not a report.
        job.await(1, 10000);
        assertEquals(Arrays.asList(5644), job.errors);
    }

    @Test
    public void wifiTaskJobCancelledWhileItsStartIsSentEnds() throws Exception {
        connect(new PrinterStandIn("B21-P1", 775, 3), "00:11:22:33:44:12");
        B21WiFiPrintTask task = B21WiFiPrintTask.getInstance();
        task.startJob(48, 15, 1, 0, 0, 0, 0);
        AtomicBoolean ended = new AtomicBoolean();
        Thread cancel = new Thread(() -> ended.set(task.cancelJob(out, in, job)));
        // The lock is held for 200 ms. The cancel thread starts inside it, so the cancel is
        // pending while the job start waits to send.
        synchronized (DataSend.sendDataLock) {
            // The job start waits for the link while the cancel comes.
            task.commitJob(true, 1, 0, "", out, in, job);
            cancel.start();
            Thread.sleep(200);
        }
        // ended holds cancelJob's result once the thread has finished.
        cancel.join();
        assertTrue(ended.get());
    }

    @Test
    public void wifiTaskJobWithMarginsPastThePageCanBeCancelled() throws Exception {
        connect(new PrinterStandIn("B21-P1", 775, 3), "00:11:22:33:44:20");
        B21WiFiPrintTask task = B21WiFiPrintTask.getInstance();
        // Margins of 30 and 30 exceed both the 48 and the 15 of the page.
        task.startJob(48, 15, 1, 30, 30, 0, 0);
        task.commitJob(true, 1, 0, "", out, in, job);
        // The task's own print thread finishes before the cancel is sent.
        task.printThread.join();
        assertTrue(task.cancelJob(out, in, job));
    }

    @Test
    public void synchronousTaskPrintsEachPageAndCountsItsCopies() throws Exception {
        connect(new PrinterStandIn("D110-P1", 2304, 0), "00:11:22:33:44:00");
        D110PrintTask task = D110PrintTask.getInstance();
        for (int i = 1; i <= 3; i++) {
            job.commit(task, i, page(), 48, 15, 2);
        }
        job.startSync(task, in, out);
        assertTrue(job.await(6, 20000));
        assertEquals(job.errors.toString(), THREE_PAGES_TWO_COPIES, job.progress);
        // One entry per page; each holds both of its copies.
        assertEquals(3, printer.printed().size());
        assertTrue(task.endJob(out, in, job));
    }

    @Test
    public void synchronousTaskReportsAJobThePrinterRefuses() throws Exception {
        connect(new PrinterStandIn("D110-P1", 2304, 0), "00:11:22:33:44:10");
        // The cover is set before the job, so no copy is ever reported and await returns false.
        printer.cover = 1;
        job.commit(D110PrintTask.getInstance(), 1, page(), 48, 15, 1);
        // The same singleton that generated the page in commit.
        job.startSync(D110PrintTask.getInstance(), in, out);
        assertTrue(!job.await(1, 5000));
        assertEquals(Arrays.asList(2306), job.errors);
        assertTrue(printer.printed().isEmpty());
    }

    @Test
    public void printerErrorMidJobReachesOnErrorAsTheTaskMapsIt() throws Exception {
        // The printer fails once the second of three labels is out; protocol 4 reports its 0x11 as 0x0F00.
        connect(new PrinterStandIn("B21-P1", 775, 4), "00:11:22:33:44:14");
        printer.failAfter(2, 0x11);
        printAsync(PrinterSingletonTask.getInstance(), 2, 1);
        assertTrue(job.await(2, 20000));
        // Gives a later error or an extra report time to arrive before the lists are compared.
        Thread.sleep(500);
        assertEquals(Arrays.asList(0x0F00), job.errors);
        assertEquals(Arrays.asList("1.1", "2.1"), job.progress);
    }
}
