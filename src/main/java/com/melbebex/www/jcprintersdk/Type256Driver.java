package com.melbebex.www.jcprintersdk;

/**
 * Driver for types 256 to 258 and the 256 family below protocol 2: the legacy printers of
 * PrinterComponentFactory (LegacyPrinter setter, PrinterInfoGetterImpl getter, print task by
 * protocol version).
 */
public class Type256Driver extends PrinterComponentFactory {

    /**
     * The protocol version goes to PrinterComponentFactory, which picks the print task from it.
     */
    public Type256Driver(int version) {
        super(version);
    }
}
