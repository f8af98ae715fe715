package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 2304 and its family: the D11-style components of D11PrinterFactory, as
 * Type512Driver.
 */
public class Type2304Driver extends D11PrinterFactory {

    /**
     * The version selects the D110 task below protocol 2 and the V3 task from 2 on.
     */
    public Type2304Driver(int version) {
        super(version);
    }
}
