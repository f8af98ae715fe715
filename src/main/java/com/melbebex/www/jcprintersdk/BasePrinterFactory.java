package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Base of every printer driver: it hands out the print task, the info getter and the info setter
 * of one printer family, which each driver makes in its three create hooks.
 * <p>
 * The print task is made once and kept, because a job talks to the same task from its settings to
 * its last page; the getter and the setter are made fresh on each call.
 */
public abstract class BasePrinterFactory {
    /**
     * The value the driver was built with: for the drivers JCPrinter picks by printer type, the
     * printer's protocol version (0 for drivers built without one).
     */
    public int printerType;

    private PrintTask printTask;

    protected BasePrinterFactory() {
    }

    protected BasePrinterFactory(int printerType) {
        this.printerType = printerType;
    }

    /**
     * 获取打印任务的指令封装
     */
    public abstract PrintTask createPrintTask();

    /**
     * 获取打印机基本信息获取的指令封装
     */
    public abstract PrinterInfoGetter createInfoGetter();

    /**
     * 获取打印机基本信息设置的指令封装
     */
    public abstract PrinterInfoSetter createInfoSetter();

    /**
     * Synchronized so that two threads asking at once get the same task and createPrintTask runs
     * once.
     */
    public synchronized PrintTask getPrintTask() {
        if (printTask == null) {
            printTask = createPrintTask();
        }
        return printTask;
    }

    public PrinterInfoGetter getInfoReader() {
        // A new getter on every call, so no state is shared between callers.
        return createInfoGetter();
    }

    public PrinterInfoSetter getSetter() {
        return createInfoSetter();
    }

    /**
     * How a job feeds pages: 2 or more lets the print task pull pages on demand (protocol V3 and
     * up), anything less has them pushed one by one.
     */
    public int getPrintStrategy() {
        // The driver's value itself. A driver built with 0 has its pages pushed one by one.
        return printerType;
    }
}
