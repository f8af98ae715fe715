package com.melbebex.www.jcprintersdk;

/**
 * Driver for types 768 and 769: the components of D11PrinterFactory, whose print task is
 * the synchronous D110 task below protocol 2 and the 384-dot V3 task (Dot384PrintLayout) from 2 on.
 */
public class Type768Driver extends D11PrinterFactory {

    public Type768Driver(int version) {
        super(version);
    }
}
