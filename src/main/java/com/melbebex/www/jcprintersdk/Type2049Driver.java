package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for types 2049 to 2052 and the 2048 family: PrinterInfoFactory's components, whose V3
 * task B32V3PrintTask is this family's. Types 2050 and 2052 are the ribbon printers (B32V3PrintTask
 * reports their ribbon use per page), so they get the ribbon getter and setter (LabelPrinter,
 * LabelInfoSetterV2: print mode 2, the ribbon's RFID block).
 */
public class Type2049Driver extends PrinterInfoFactory {

    public Type2049Driver(int version) {
        super(version);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // This reads the static JCPrinter.printerType, while the inherited printerType passed to
        // LabelPrinter holds this driver's protocol version.
        return isRibbonPrinter() ? new LabelPrinter(printerType) : super.createInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // Non-ribbon types keep the series setter, so print mode 2 and the ribbon block are only
        // reachable on 2050 and 2052.
        return isRibbonPrinter() ? new LabelInfoSetterV2(printerType) : super.createInfoSetter();
    }

    public boolean isRibbonPrinter() {
        // The device type comes from JCPrinter at call time, so it must be set before a getter or
        // setter is made.
        return JCPrinter.printerType == 2050 || JCPrinter.printerType == 2052;
    }
}
