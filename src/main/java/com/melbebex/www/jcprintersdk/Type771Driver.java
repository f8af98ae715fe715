package com.melbebex.www.jcprintersdk;

/**
 * Driver for types 771 and 776 and the 768 family below protocol 2: the components of
 * D11PrinterFactory, as Type768Driver.
 */
public class Type771Driver extends D11PrinterFactory {

    public Type771Driver(int version) {
        super(version);
    }
}
