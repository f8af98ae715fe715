package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth link to a printer: an RFCOMM socket on the serial port profile (SPP) to the device
 * with the given MAC address.
 */
public class BluetoothConnection extends PrinterConnection {
    /** The standard serial port profile service UUID. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String mac;
    private BluetoothSocket socket;

    public BluetoothConnection(String mac) {
        this.mac = mac;
    }

    @Override
    public boolean connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, so connect fails with
        // false instead of throwing.
        if (adapter == null) {
            return false;
        }
        try {
            socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            // The streams are handed on only after socket.connect() returned, so the base class
            // never receives the streams of an unconnected socket.
            opened(socket.getInputStream(), socket.getOutputStream());
            return true;
        } catch (IOException e) {
            SdkLogger.info("BluetoothConnection", "connect", mac + " " + e);
            // socket is still null here if createRfcommSocketToServiceRecord threw; a later
            // connect() makes a new socket either way.
            close();
            return false;
        }
    }

    @Override
    public void close() {
        closed(socket);
    }

    @Override
    public boolean isAvailable(Application application) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
