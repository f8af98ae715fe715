package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 4608 and its family, which like the 768 family asks the printer for RFID
 * support: the components of D11PrinterFactory, as Type768Driver.
 */
public class Type4608Driver extends D11PrinterFactory {

    /**
     * The protocol version passed on decides the D110 or V3 task.
     */
    public Type4608Driver(int version) {
        super(version);
    }
}
