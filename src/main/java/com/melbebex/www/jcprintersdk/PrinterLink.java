package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Byte link to an SNBC printer: an RFCOMM socket on the serial port profile (SPP) to the device
 * with the given address, through Android's BluetoothAdapter. A read does not wait: it returns
 * what has arrived, so callers poll.
 */
public class PrinterLink {
    /** The standard serial port profile service UUID. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile BluetoothSocket socket;

    /**
     * Connects to the printer at this address, closing any earlier link; blocks until connected or
     * failed.
     */
    public boolean open(String mac) {
        // Any earlier link is closed first, so a second open never leaves the old socket
        // connected. It closes quietly because a failing close must not stop the new connect.
        closeQuietly(socket);
        // This is cleared before the blocking connect, so isConnected and I/O report "not open"
        // while connecting and after a failure.
        socket = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothSocket s = null;
        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
            // caught below.
            s = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            // The field is set only after connect succeeds, so it never holds an unconnected
            // socket.
            socket = s;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            SdkLogger.info("PrinterLink", "open", mac + " " + e);
            // The half-made socket is closed so a failed attempt keeps no RFCOMM channel.
            closeQuietly(s);
            return false;
        }
    }

    public boolean isConnected() {
        // A local copy of the volatile field means a concurrent close cannot null it between the
        // check and the call.
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public void write(String text) throws IOException {
        write(text.getBytes(StandardCharsets.US_ASCII));
    }

    public void write(byte[] data) throws IOException {
        OutputStream out = connected().getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * Reads what has arrived, at most buf.length bytes.
     *
     * @return the byte count, 0 if nothing has arrived
     */
    public int read(byte[] buf) throws IOException {
        InputStream in = connected().getInputStream();
        int available = in.available();
        // Limiting to available() keeps read from blocking. Example: with 300 bytes arrived and a
        // 256-byte buf, this reads up to 256 and leaves the rest for the next call.
        return available > 0 ? in.read(buf, 0, Math.min(available, buf.length)) : 0;
    }

    /**
     * Drops what has arrived and not been read, so the next read gets the answer to the next
     * request.
     */
    public void clearBuffer() throws IOException {
        InputStream in = connected().getInputStream();
        // Only bytes present now are dropped, and anything arriving after this call stays.
        in.skip(in.available());
    }

    public void close() throws IOException {
        BluetoothSocket s = socket;
        // The field is cleared before close, so other threads see the link as not open even if
        // close throws.
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private BluetoothSocket connected() throws IOException {
        BluetoothSocket s = socket;
        if (s == null) {
            throw new IOException("printer link not open");
        }
        return s;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
