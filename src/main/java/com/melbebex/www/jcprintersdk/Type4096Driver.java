package com.melbebex.www.jcprintersdk;

/**
 * Driver for type 4096: it shares Type775Driver's components, as JCPrinter's fallback for the
 * 4096 family (a Type775Driver) shows.
 */
public class Type4096Driver extends Type775Driver {

    /**
     * As with Type775Driver, setSoftwareVersion must come before createPrintTask for the
     * page-report task.
     */
    public Type4096Driver(int version) {
        super(version);
    }
}
