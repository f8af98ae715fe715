package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to a Wi-Fi printer at host:port.
 */
public class WifiConnection extends PrinterConnection {
    /** How long connect() waits for the printer to accept, in ms. */
    private static final int CONNECT_TIMEOUT = 5000;

    private final String host;
    private final int port;
    private Socket socket;

    public WifiConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return the socket, or null before connect()
     */
    public Socket getSocket() {
        return socket;
    }

    @Override
    public boolean connect() {
        try {
            // Each attempt gets a fresh Socket, since one that failed or was closed cannot connect
            // again.
            socket = new Socket();
            // Without this timeout, connect would wait as long as the platform allows.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            // The streams reach the base class only after the connect has succeeded.
            opened(socket.getInputStream(), socket.getOutputStream());
            return true;
        } catch (IOException e) {
            SdkLogger.info("WifiConnection", "connect", host + ":" + port + " " + e);
            // On failure the half-made socket is handed to closed, so no descriptor is kept.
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
        // Availability is what WifiSupport.isOpenWifi reports, and host and port are not checked.
        return WifiSupport.isOpenWifi(application);
    }
}
