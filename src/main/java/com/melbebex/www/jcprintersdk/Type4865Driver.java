package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 4865, and for the 4864 family over Wi-Fi: the same components as Type4864Driver,
 * since these printers take the same protocol-V3 frames over either link (JCPrinter sets the
 * Wi-Fi packet sizes on the task).
 */
public class Type4865Driver extends PrinterInfoFactory {

    /**
     * Only JCPrinter's packet sizes differ between links, and the components are identical.
     */
    public Type4865Driver(int version) {
        super(version);
    }
}
