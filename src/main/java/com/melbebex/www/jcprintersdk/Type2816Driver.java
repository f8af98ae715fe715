package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 2816 and its family, which like the 768 family asks the printer for RFID
 * support: the components of D11PrinterFactory, as Type768Driver.
 */
public class Type2816Driver extends D11PrinterFactory {

    /**
     * The protocol version passed on decides the D110 or V3 task.
     */
    public Type2816Driver(int version) {
        super(version);
    }
}
