package com.melbebex.www.jcprintersdk;

import android.app.Application;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to the printer: Wi-Fi (WifiConnection) or Bluetooth SPP (BluetoothConnection).
 * The streams handed out mark the link gone when a read or write fails or the peer ends the
 * stream, so isConnected() turns false on a dead link as well as after close().
 */
public abstract class PrinterConnection {
    /**
     * volatile: the stream wrappers clear it on whichever thread reads or writes, while
     * isConnected() may be asked from another.
     */
    private volatile boolean connected;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Opens the link; blocks until it is up or has failed.
     *
     * @return true when the link is up
     */
    public abstract boolean connect();

    public abstract void close();

    /**
     * Whether the transport this link runs over (Wi-Fi, Bluetooth) is still switched on.
     */
    public abstract boolean isAvailable(Application application);

    public boolean isConnected() {
        return connected;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Called by the subclasses once the link is up, with its raw streams.
     */
    protected final void opened(final InputStream in, final OutputStream out) {
        // Reads and available() clear connected on failure before the exception goes on to the
        // caller.
        inputStream = new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                try {
                    // A -1 also clears connected, but is still returned, so callers see the normal
                    // end of stream.
                    return ended(in.read());
                } catch (IOException e) {
                    throw lost(e);
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return ended(in.read(b, off, len));
                } catch (IOException e) {
                    throw lost(e);
                }
            }

            @Override
            public int available() throws IOException {
                try {
                    return in.available();
                } catch (IOException e) {
                    throw lost(e);
                }
            }
        };
        // The block write is overridden so a block reaches the raw stream in one call;
        // FilterOutputStream's own version would write it byte by byte.
        outputStream = new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                try {
                    out.write(b);
                } catch (IOException e) {
                    throw lost(e);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    throw lost(e);
                }
            }

            @Override
            public void flush() throws IOException {
                try {
                    out.flush();
                } catch (IOException e) {
                    throw lost(e);
                }
            }
        };
        // Set last, so isConnected() turns true only once both wrapped streams exist.
        connected = true;
    }

    /**
     * Marks the link closed and closes its socket (null before a connect); the subclasses call it
     * from close().
     */
    protected final void closed(Closeable socket) {
        // Cleared before the socket closes, so a read that fails because of the close finds the
        // link already marked gone.
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A read of -1 means the peer ended the stream: the link is gone. */
    private int ended(int n) {
        if (n < 0) {
            connected = false;
        }
        return n;
    }

    /**
     * Returns the exception so callers write throw lost(e) and the original exception is the one
     * thrown.
     */
    private IOException lost(IOException e) {
        connected = false;
        return e;
    }
}
