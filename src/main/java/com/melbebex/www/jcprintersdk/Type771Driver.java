package com.melbebex.www.jcprintersdk;

/**
 * Driver for types 771 and 776 and the 768 family below protocol 2: the components of
 * PrinterComponentFactory2, as Type768Driver.
 */
public class Type771Driver extends PrinterComponentFactory2 {

    public Type771Driver(int version) {
        super(version);
    }
}
