package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for type 2560 and its family: the D11-style components of D11PrinterFactory, with
 * the D101 setter (its own CRC-checked firmware exchange and setting limits).
 */
public class Type2560Driver extends D11PrinterFactory {

    public Type2560Driver(int version) {
        super(version);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // This replaces the factory's setter for every protocol version, and printerType here
        // holds the version given to the constructor.
        return new D101PrinterSetter(printerType);
    }
}
