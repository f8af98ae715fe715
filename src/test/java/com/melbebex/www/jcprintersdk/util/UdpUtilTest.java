package com.melbebex.www.jcprintersdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UdpUtilTest {

    private final List<PrinterDevice> found = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);

    private interface Step {
        void run() throws Exception;
    }

    private static void announce(String announcement) throws Exception {
        byte[] data = announcement.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 9999));
        }
    }

    private void searchAndAnnounce(String announcement) throws Exception {
        searchAndAnnounce(announcement, () -> { });
    }

    /** Searches, runs the step once the search listens, announces and waits for the finish. */
    private void searchAndAnnounce(String announcement, Step beforeAnnouncing) throws Exception {
        UdpUtil.search(new ScanCallback() {
            @Override
            public void onScan(PrinterDevice device) {
                found.add(device);
            }

            @Override
            public void onFinish() {
                finished.countDown();
            }
        }, 1);
        Thread.sleep(500);
        beforeAnnouncing.run();
        announce(announcement);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void announcementGivesOneDeviceThenFinish() throws Exception {
        // name "B21-W1" (length 06), port 0x2328 = 9000 (length 04), connNum 2 (length 01)
        searchAndAnnounce("JCPRINTER06B21-W1P:042328C:012");
        assertEquals(1, found.size());
        PrinterDevice device = found.get(0);
        assertEquals("B21-W1", device.getDeviceName());
        assertEquals("127.0.0.1", device.getDeviceAddress());
        assertEquals(9000, device.port);
        assertEquals(2, device.connNum);
    }

    @Test
    public void aNewSearchKeepsItsSocketWhenTheOldOneEnds() throws Exception {
        CountDownLatch oldScanned = new CountDownLatch(1), oldGoesOn = new CountDownLatch(1), oldFinished = new CountDownLatch(1);
        UdpUtil.search(new ScanCallback() {
            @Override
            public void onScan(PrinterDevice device) {
                oldScanned.countDown();
                // the old search stays in its callback until the new one listens
                while (oldGoesOn.getCount() > 0) {
                    try {
                        oldGoesOn.await();
                    } catch (InterruptedException ignored) {
                        // the new search stops this worker; it still ends on its own
                    }
                }
            }

            @Override
            public void onFinish() {
                oldFinished.countDown();
            }
        }, 1);
        Thread.sleep(500);
        String announcement = "JCPRINTER06B21-W1P:042328C:012";
        announce(announcement);
        assertTrue(oldScanned.await(10, TimeUnit.SECONDS));
        searchAndAnnounce(announcement, () -> {
            oldGoesOn.countDown();
            assertTrue(oldFinished.await(10, TimeUnit.SECONDS));
        });
        assertEquals(1, found.size());
    }

    @Test
    public void malformedAnnouncementGivesNoDeviceButFinishes() throws Exception {
        searchAndAnnounce("JCPRINTERzz");
        assertEquals(0, found.size());
    }
}
