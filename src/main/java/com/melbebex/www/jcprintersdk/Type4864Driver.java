package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 4864 and its family over Bluetooth. These printers speak protocol 2 and up
 * only, which PrinterInfoFactory always serves with its V3 task (B32V3PrintTask).
 */
public class Type4864Driver extends PrinterInfoFactory {

    /**
     * Protocol versions below 2 are not expected for this driver.
     */
    public Type4864Driver(int version) {
        super(version);
    }
}
