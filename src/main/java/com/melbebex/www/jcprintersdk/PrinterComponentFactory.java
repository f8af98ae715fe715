package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 获取打印机信息的类的Factory
 */
public class PrinterComponentFactory extends BasePrinterFactory2 {
    /**
     * Stores the code on the field inherited from BasePrinterFactory2; createInfoSetter uses it.
     */
    public PrinterComponentFactory(int printerCode) {
        this.printerType = printerCode;
    }

    @Override
    public PrintTask createPrintTask() {
        return PrintTaskFactory.create();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // The setter is given the code; the getter and the print task are created without it.
        return new LegacyPrinter(printerType);
    }
}
