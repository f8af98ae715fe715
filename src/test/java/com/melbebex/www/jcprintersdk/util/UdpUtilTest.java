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

    private void searchAndAnnounce(String announcement) throws Exception {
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
        byte[] data = announcement.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 9999));
        }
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
    public void malformedAnnouncementGivesNoDeviceButFinishes() throws Exception {
        searchAndAnnounce("JCPRINTERzz");
        assertEquals(0, found.size());
    }
}
