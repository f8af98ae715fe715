package com.melbebex.www.jcprintersdk;

/**
 * Driver for types 512, 514 and 1536 and their families: the D11-style components of
 * D11PrinterFactory (LegacyPrinterController setter, InfoGetterImpl getter, D110 task
 * below protocol 2, the 384-dot V3 task from 2 on).
 */
public class Type512Driver extends D11PrinterFactory {

    /**
     * Protocol 2 and up gets the 384-dot V3 task, and anything below gets D110.
     */
    public Type512Driver(int version) {
        super(version);
    }
}
