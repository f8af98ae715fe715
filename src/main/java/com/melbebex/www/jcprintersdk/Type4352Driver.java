package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 4352 and its family: the components of PrinterInfoFactory, as Type1025Driver.
 */
public class Type4352Driver extends PrinterInfoFactory {

    /**
     * The protocol version passed on decides which print task is made.
     */
    public Type4352Driver(int version) {
        super(version);
    }
}
