package com.melbebex.www.jcprintersdk;

/**
 * Driver for types 260 and 262 and the 256 family from protocol 2 on: the same legacy components
 * as Type256Driver; PrinterComponentFactory already hands these printers the V3 task by their
 * protocol version.
 */
public class Type260Driver extends PrinterComponentFactory {

    /**
     * Components match Type256Driver, and only the version passed here changes the task.
     */
    public Type260Driver(int version) {
        super(version);
    }
}
