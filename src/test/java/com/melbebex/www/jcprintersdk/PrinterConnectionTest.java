/*
 * Checks the two PrinterConnection transports end to end: WifiConnection against a loopback
 * ServerSocket, and BluetoothConnection against Robolectric's shadow RFCOMM socket. Both go
 * through assertRoundTrip, which writes a three-byte frame through the link, reads it at the peer,
 * then sends it back and reads it through the link. The Wi-Fi cases also cover a peer that hangs
 * up, an explicit close, and a connect to a port nobody listens on.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {

    /** Bytes written to the link reach the peer, and the peer's bytes come back through it. */
    private static void assertRoundTrip(PrinterConnection link, InputStream peerIn, OutputStream peerOut)
            throws Exception {
        byte[] frame = {0x55, 0x55, 0x01};
        link.getOutputStream().write(frame);
        link.getOutputStream().flush();
        byte[] got = new byte[frame.length];
        // readFully blocks until all three bytes have arrived, so a short socket read cannot end
        // the comparison early; the same buffer is reused for the return leg.
        new DataInputStream(peerIn).readFully(got);
        assertArrayEquals(frame, got);
        peerOut.write(frame);
        peerOut.flush();
        new DataInputStream(link.getInputStream()).readFully(got);
        assertArrayEquals(frame, got);
    }

    @Test
    public void wifiLinkCarriesBytesAndIsGoneWhenThePeerLeavesOrItCloses() throws Exception {
        // Port 0 lets the system pick a free port. connect can succeed before accept is called
        // because the backlog of 1 holds the pending connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WifiConnection link = new WifiConnection("127.0.0.1", server.getLocalPort());
            assertTrue(link.connect());
            try (Socket peer = server.accept()) {
                assertTrue(link.isConnected());
                assertRoundTrip(link, peer.getInputStream(), peer.getOutputStream());
            }
            // the printer went away: the next read sees the end and the link is gone
            assertEquals(-1, link.getInputStream().read());
            // This is checked only after the read, which is what observed the end of stream.
            assertFalse(link.isConnected());

            WifiConnection second = new WifiConnection("127.0.0.1", server.getLocalPort());
            assertTrue(second.connect());
            // The second link's peer is accepted and dropped at once, and close must still leave
            // the link not connected.
            server.accept().close();
            second.close();
            assertFalse(second.isConnected());
        }
    }

    @Test
    public void wifiConnectToAPortNobodyListensOnFails() throws Exception {
        int port;
        // The server closes when this block ends, so the port was free a moment ago and nothing
        // listens on it when connect runs.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
        }
        WifiConnection link = new WifiConnection("127.0.0.1", port);
        assertFalse(link.connect());
        assertFalse(link.isConnected());
    }

    @Test
    public void bluetoothLinkCarriesBytesOverTheRfcommSocketUntilClosed() throws Exception {
        String mac = "00:11:22:33:44:55";
        BluetoothConnection link = new BluetoothConnection(mac);
        assertTrue(link.connect());
        assertTrue(link.isConnected());
        // the shadow device hands out one socket, the one the link opened
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // This is the socket the link opened, so its connected state shows the link went through
        // RFCOMM.
        assertTrue(socket.isConnected());
        // The sink holds what the link wrote and the feeder supplies what the link reads, so they
        // serve as the peer's input and output.
        assertRoundTrip(link, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        link.close();
        assertFalse(link.isConnected());
        // Closing the link must also close the underlying socket.
        assertFalse(socket.isConnected());
    }
}
