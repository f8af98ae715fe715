package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for type 5120 and its family: PrinterInfoFactory's print task, with the getter and setter
 * of the family that reports history and RFID counts and sets density 1 to 5 (PrinterInfoQuery2,
 * PrinterFirmwareSetter).
 */
public class Type5120Driver extends PrinterInfoFactory {

    public Type5120Driver(int version) {
        super(version);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // Neither this getter nor the setter takes the version, so every protocol version gets the
        // same pair.
        return new PrinterInfoQuery2();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // A new setter is made on each call, and no state is shared between calls.
        return new PrinterFirmwareSetter();
    }
}
