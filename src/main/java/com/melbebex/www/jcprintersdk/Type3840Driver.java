package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 3840 and its family: the components of PrinterInfoFactory, as Type1025Driver.
 */
public class Type3840Driver extends PrinterInfoFactory {

    /**
     * The protocol version passed on decides which print task is made.
     */
    public Type3840Driver(int version) {
        super(version);
    }
}
