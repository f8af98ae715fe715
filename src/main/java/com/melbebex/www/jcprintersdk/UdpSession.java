package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One Wi-Fi printer search: the socket the probe is broadcast from and the replies come back to,
 * the probe packet, the receive buffer, and the flags that keep the send and receive loops
 * (search/SendUdpRunnable, search/ReceiveUdpRunnable) going.
 */
public class UdpSession {
    /**
     * The probe: a Wi-Fi frame (57 46 | type | length | xor | AA AA) of the type the printers'
     * replies carry (0x18, see ReceiveUdpRunnable), with no payload. No file fixes the probe or
     * the port it goes to; both are chosen here.
     */
    public static final byte[] PROBE = {InstructionSetWiFi.FRAME_HEADER, InstructionSetWiFi.FRAME_HEADER_TAIL, 0x18, 0x00, 0x18,
            InstructionSetWiFi.FRAME_END, InstructionSetWiFi.FRAME_END_TAIL};
    public static final int PROBE_PORT = 9998;

    private DatagramSocket socket;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;
    /**
     * The flags are volatile so the send and receive loop threads see a stop set from another
     * thread.
     */
    private volatile boolean sending;
    private volatile boolean receiving;

    public UdpSession(DatagramSocket socket, InetAddress broadcastAddress) {
        this.socket = socket;
        // One packet is reused for every probe send.
        this.sendPacket = new DatagramPacket(PROBE, PROBE.length, broadcastAddress, PROBE_PORT);
        // A reply longer than 1024 bytes is cut to the buffer, and the excess is dropped by
        // receive.
        this.receivePacket = new DatagramPacket(new byte[1024], 1024);
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public DatagramPacket getSendPacket() {
        return sendPacket;
    }

    /**
     * The receive packet, its length set back to the whole buffer so each receive can fill it.
     */
    public DatagramPacket getReceivePacket() {
        // A receive shrinks the length to the datagram received. Without this reset, one short
        // reply would cap every later reply at its size.
        receivePacket.setLength(receivePacket.getData().length);
        return receivePacket;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isReceiving() {
        return receiving;
    }

    public void setReceiving(boolean receiving) {
        this.receiving = receiving;
    }

    /**
     * Ends the session: both loops stop and the socket is let go (the caller closes it first).
     */
    public void release() {
        sending = false;
        receiving = false;
        // After release getSocket returns null, so the loops must check their flags before using
        // it.
        socket = null;
    }
}
