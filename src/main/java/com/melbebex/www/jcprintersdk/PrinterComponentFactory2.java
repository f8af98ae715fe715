package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory2 extends BasePrinterFactory2 {

    public PrinterComponentFactory2(int printerType) {
        super(printerType);
    }

    @Override
    public PrintTask createPrintTask() {
        // Types 1 and 2 get their own task singletons; every other value, including 0 and
        // negatives, falls through to the D110 task, so an unrecognized type never fails here.
        switch (printerType) {
            case 1:
                return PrintTaskV1.getInstance();
            case 2:
                return PrintTaskV2.getInstance();
            default:
                return D110PrintTask.getInstance();
        }
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // Unlike the print task, getter and setter are built fresh on each call.
        return new InfoGetterImpl(printerType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LegacyPrinterController(printerType);
    }
}
