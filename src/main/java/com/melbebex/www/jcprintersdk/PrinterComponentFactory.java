package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 获取打印机信息的类的Factory
 */
public class PrinterComponentFactory extends BasePrinterFactory {
    /**
     * Stores the code on the field inherited from BasePrinterFactory; createPrintTask and
     * createInfoSetter use it.
     */
    public PrinterComponentFactory(int printerCode) {
        this.printerType = printerCode;
    }

    @Override
    public PrintTask createPrintTask() {
        // Protocol 2 and up pulls pages through the V3 engine (the 384-dot task); below 2 pages are
        // pushed through the synchronous Bluetooth task.
        return printerType >= 2 ? Dot384PrintLayout.getInstance() : D110PrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // The setter is given the code; the getter is created without it.
        return new LegacyPrinter(printerType);
    }
}
