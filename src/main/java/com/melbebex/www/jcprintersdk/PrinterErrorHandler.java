/*
 * Singleton subclass of Dot384PrintLayout that turns on page reports before each page is sent and
 * rewrites one error code before reporting.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * 错误处理
 *
 */
public class PrinterErrorHandler extends Dot384PrintLayout {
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
     * Page reports are switched on before the base class sends the page.
     */
    @Override
    public void sendPageInfo(PagePrintTask t) {
        pageReportEnabled = true;
        super.sendPageInfo(t);
    }

    @Override
    public void reportError(JCPrinter.PrinterException e) {
        // The code is changed on the exception object itself, so anything holding e afterwards
        // sees 3840 instead of 4352.
        if(e.errorCode == 4352){
            e.errorCode = 3840;
        }
        super.reportError(e);
    }
}
