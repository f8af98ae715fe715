package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * This factory builds the print task, getter and setter for one printerType. The same value picks
 * the task and is passed on to getter and setter.
 */
public class D11PrinterFactory extends BasePrinterFactory {

    public D11PrinterFactory(int printerType) {
        super(printerType);
    }

    @Override
    public PrintTask createPrintTask() {
        // Protocols 2 and 3 pull pages through the V3 engine, here the 384-dot task; every other
        // value, including 0, 1 and negatives, falls through to the synchronous D110 task, so an
        // unrecognized type never fails here.
        switch (printerType) {
            case 2:
            case 3:
                // Types 2 and 3 share one task, obtained through getInstance.
                return Dot384PrintLayout.getInstance();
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
        // The setter is given the same printerType the task was chosen by.
        return new LegacyPrinterController(printerType);
    }
}
