package com.melbebex.www.jcprintersdk.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A packet of the printer link: it can be read from bytes or a stream, written out, and tell
 * whether another packet answers it.
 */
public abstract class AbstractPacket {

    /** Whether a reply is expected to this packet. */
    public abstract boolean hasResponse();

    /** Whether the given packet is a reply to this one. */
    public abstract boolean isResponse(AbstractPacket packet);

    /** Reads one packet from the bytes; returns the offset after it, 0 when none was found. */
    public abstract int read(byte[] byteBuffer);

    /** Reads one packet from what the stream holds; returns the bytes taken, 0 when they held none. */
    public abstract int read(InputStream inputStream) throws IOException;

    /** The packet as it goes on the wire. */
    public abstract byte[] toBytes();

    public abstract byte[] write();

    /**
     * A stream failure throws IOException. The no-packet case is a return of 0 from read, not an
     * exception.
     */
    public abstract void write(OutputStream outputStream) throws IOException;
}
