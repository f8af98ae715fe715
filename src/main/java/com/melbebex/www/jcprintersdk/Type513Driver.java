package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for type 513: the D11-style components of D11PrinterFactory, with the plain
 * D11PrinterInfoSetter in place of its LegacyPrinterController subclass.
 */
public class Type513Driver extends D11PrinterFactory {

    public Type513Driver(int version) {
        super(version);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // The protocol version held in printerType goes to the setter.
        return new D11PrinterInfoSetter(printerType);
    }
}
