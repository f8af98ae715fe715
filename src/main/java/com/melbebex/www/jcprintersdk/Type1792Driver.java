package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 1792 and its family: the components of PrinterInfoFactory, as Type1025Driver.
 */
public class Type1792Driver extends PrinterInfoFactory {

    /**
     * The protocol version passed on decides which print task PrinterInfoFactory makes.
     */
    public Type1792Driver(int version) {
        super(version);
    }
}
