package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 按打印机系列创建打印任务与信息读写对象的工厂
 * */

public class PrinterInfoFactory extends BasePrinterFactory {
    /**
     * The series chosen here fixes which print task and setter the factory hands out.
     */
    public PrinterInfoFactory(int printerSeries) {
        super.printerType=printerSeries;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new SeriesPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new SeriesPrinterInfoSetter(printerType);
    }

    @Override
    public PrintTask createPrintTask() {
        // Series 2 and up pull pages through this family's V3 task; series 1, 0 or negative push
        // them through the synchronous Bluetooth task.
        if (printerType>=2){
            return B32V3PrintTask.getInstance();
        }
        return D110PrintTask.getInstance();
    }
}
