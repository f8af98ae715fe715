/*
 * Runs HeartbeatThread over a real loopback TCP link. Peer plays the printer and answers each
 * request frame by its number. runHeartbeat wires a WifiConnection and a counting Callback to a
 * heartbeat, starts it and waits for it to stop. The tests check how many polls the peer saw, how
 * often onDisConnect fired, what a status frame left in the static CommandConstants.heartStatus,
 * and that FirmwareUpdateManager.setIdle(false) waits for a poll under way.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatThreadTest {

    /**
     * A printer on a loopback socket: reads request frames and answers the n-th with answer(n);
     * an empty answer says nothing, null resets the link.
     */
    private static class Peer extends Thread {
        final ServerSocket server;
        final IntFunction<byte[]> answer;
        final AtomicInteger requests = new AtomicInteger();

        Peer(IntFunction<byte[]> answer) throws IOException {
            // Port 0 takes a free port, which runHeartbeat reads back from server; the thread
            // starts here, so it is already accepting when the test connects.
            this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            this.answer = answer;
            start();
        }

        @Override
        public void run() {
            // Only one connection is accepted; an EOF after the heartbeat closes the link ends the
            // thread through the catch.
            try (ServerSocket ignored = server; Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    // A request frame is 4 header bytes, head[3] payload bytes and 3 trailing
                    // bytes, the same 4 + n + 3 layout that makes a 33-byte status payload 40
                    // bytes; the mask reads a length byte of 0x80 or more as unsigned.
                    in.readFully(new byte[(head[3] & 0xFF) + 3]);
                    // Counted before the answer is chosen, so n starts at 1 and the request
                    // answered with a reset is counted too.
                    byte[] reply = answer.apply(requests.incrementAndGet());
                    if (reply == null) {
                        // A zero linger makes the close reset the connection, so the heartbeat's
                        // next read or write fails.
                        socket.setSoLinger(true, 0);
                        return;
                    }
                    socket.getOutputStream().write(reply);
                }
            } catch (IOException ignored) {
                // the heartbeat closed the link
            }
        }
    }

    /** Runs the heartbeat against the peer until it ends; returns how often it gave onDisConnect. */
    private static int runHeartbeat(Peer peer, byte[] request, int printerModel, int series) throws Exception {
        WifiConnection link = new WifiConnection("127.0.0.1", peer.server.getLocalPort());
        assertTrue(link.connect());
        AtomicInteger disconnects = new AtomicInteger();
        HeartbeatThread heartbeat = new HeartbeatThread(link, new Callback() {
            @Override
            public void onConnectSuccess(String address, int connectMode) {
            }

            @Override
            public void onDisConnect() {
                disconnects.incrementAndGet();
            }

            @Override
            public void onFirmErrors() {
            }
        }, request, printerModel, 1, series);
        // Set before start(); the isRunning check below shows the heartbeat clears the flag itself
        // when it ends.
        heartbeat.setRunning(true);
        heartbeat.start();
        heartbeat.join(20000);
        assertFalse(heartbeat.isAlive());
        assertFalse(heartbeat.isRunning());
        link.close();
        return disconnects.get();
    }

    @Test
    public void answeredHeartbeatKeepsPollingAndALostPeerGivesOneDisconnect() throws Exception {
        // heartStatus is static, so a fresh one keeps values left by another test from passing the
        // checks below.
        CommandConstants.heartStatus = new HeartStatus();
        // a protocol-4 status frame filling the whole 40-byte buffer: battery 30, charging
        byte[] payload = new byte[33];
        payload[0] = 30;
        payload[3] = 1;
        byte[] status = DataGenerator.generateFrame((byte) 0xD9, payload);
        assertEquals(40, status.length);
        Peer peer = new Peer(n -> n <= 2 ? status : null);
        // Requests 1 and 2 get the status and request 3 gets the reset: three polls and exactly
        // one disconnect.
        assertEquals(1, runHeartbeat(peer, CommandConstants.HEARTBEAT_COMMAND_V3, 0x0300, 4));
        assertEquals(3, peer.requests.get());
        assertEquals(30, CommandConstants.heartStatus.electricity);
        assertEquals(1, CommandConstants.heartStatus.chargeStatus);
    }

    @Test
    public void aFrameWhoseLengthByteHasTheHighBitSetIsPolledPast() throws Exception {
        // 150 payload bytes: more than the 40-byte buffer holds, length byte 0x96
        byte[] status = DataGenerator.generateFrame((byte) 0xD9, new byte[150]);
        // Answered once; the second request, met with a reset, shows the heartbeat kept polling
        // past the oversized frame.
        Peer peer = new Peer(n -> n == 1 ? status : null);
        assertEquals(1, runHeartbeat(peer, CommandConstants.HEARTBEAT_COMMAND_V3, 0x0300, 4));
        assertEquals(2, peer.requests.get());
    }

    @Test
    public void silentPrinterIsAskedUntilTheRetriesRunOutThenDisconnectsOnce() throws Exception {
        // the older printers' heartbeat polls with the connect request; the first is answered
        Peer peer = new Peer(n -> n == 1 ? CommandConstants.CONNECT_ACK_V0 : new byte[0]);
        long start = System.currentTimeMillis();
        assertEquals(1, runHeartbeat(peer, CommandConstants.HEARTBEAT_COMMAND, 0x0100, 0));
        // one answered poll, then ten unanswered tries of 0.5 s each
        assertEquals(11, peer.requests.get());
        // The lower bound shows that each silent try waited its full time rather than failing at
        // once.
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    @Test
    public void settingTheLinkBusyWaitsForThePollUnderWay() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        byte[] status = DataGenerator.generateFrame((byte) 0xD9, new byte[33]);
        // the printer takes 0.3 s to answer the heartbeat's poll
        Peer peer = new Peer(n -> {
            asked.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return null;
            }
            answered.set(true);
            return status;
        });
        WifiConnection link = new WifiConnection("127.0.0.1", peer.server.getLocalPort());
        assertTrue(link.connect());
        HeartbeatThread heartbeat = new HeartbeatThread(link, null, CommandConstants.HEARTBEAT_COMMAND_V3, 0x0300, 1, 4);
        heartbeat.setRunning(true);
        heartbeat.start();
        // Waits until the peer has read the first poll, so the link is taken while that poll waits
        // for its answer.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // a job takes the link while the poll waits for its answer
        FirmwareUpdateManager.getInstance().setIdle(false);
        // Read as soon as setIdle(false) returns: true only if that call blocked until the peer
        // had its answer ready 0.3 s later.
        boolean pollEnded = answered.get();
        heartbeat.setRunning(false);
        FirmwareUpdateManager.getInstance().setIdle(true);
        heartbeat.join(10000);
        link.close();
        assertTrue(pollEnded);
        // The heartbeat is told to stop before the link is freed, and a count of one shows that no
        // poll followed the busy period.
        assertEquals(1, peer.requests.get());
    }
}
