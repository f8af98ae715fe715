package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 1025 and the 1024 family: the components of PrinterInfoFactory (series getter
 * and setter, the V3 task B32V3PrintTask from protocol 2 on, D110 below).
 */
public class Type1025Driver extends PrinterInfoFactory {

    /**
     * The protocol version picks the task: V3 from 2 on, D110 below.
     */
    public Type1025Driver(int version) {
        super(version);
    }
}
