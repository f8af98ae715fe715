package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * 错误处理
 *
 */
public class PrinterErrorHandler extends PrintTaskExecutor {
    public static PrinterErrorHandler instance;

    public static PrinterErrorHandler getInstance() {
        if (instance == null) {
            synchronized (PrinterErrorHandler.class) {
                if (instance == null) {
                    instance = new PrinterErrorHandler();
                }
            }
        }
        return instance;
    }

    /**
     * isStarted is set before the base class begins the task.
     */
    @Override
    public void beginTask(PrintTask2 t) {
        isStarted = true;
        super.beginTask(t);
    }

    @Override
    public void handleError(JCPrinter.PrinterException e) {
        // Code 4352 is reported as 3840. The exception is changed in place, so its holder also
        // sees 3840.
        if(e.errorCode == 4352){
            e.errorCode = 3840;
        }
        super.reportError(e);
    }
}
