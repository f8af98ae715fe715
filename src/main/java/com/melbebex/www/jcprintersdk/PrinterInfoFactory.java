package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 按打印机系列创建打印任务与信息读写对象的工厂
 * */

public class PrinterInfoFactory extends BasePrinterFactory2 {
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
        // Series 1 and 2 have dedicated tasks, every series of 3 or more shares one, and 0 or
        // negative falls to the default.
        if (printerType==1){
            return SeriesOnePrintTask.getInstance();
        }else if (printerType==2){
            return B32V3PrintTask.getInstance();
        }else if (printerType>=3){
            return SeriesThreePrintTask.getInstance();
        }
        return DefaultSeriesPrintTask.getInstance();
    }
}
