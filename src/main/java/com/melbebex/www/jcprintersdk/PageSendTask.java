/*
 * Lazily created singleton task that sends a page's height, width, print mode and copy count to
 * the printer under the shared send lock.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * 打印页发送任务
 *
 */
public class PageSendTask extends ProtocolV4PrinterTask {
    public static PageSendTask instance;

    public static PageSendTask getInstance() {
        if (instance == null) {
            synchronized (PageSendTask.class) {
                if (instance == null) {
                    instance = new PageSendTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PagePrintTask pageTask) {
        // pageData must hold a PageData, or the cast throws ClassCastException.
        PageData data = (PageData) pageTask.pageData;
        // Pages of at least maxPacket rows are forced to mode 1 whatever mode the task asked for.
        int mode = data.pageHeight >= maxPacket ? 1 : pageTask.pageType;
        synchronized (DataSend.sendDataLock) {
            int result = DataSend.sendPageSize(data.pageHeight, data.pageWidth, mode, 0, pageTask.copies,
                    outputStream, inputStream, printCallback);

            // A nonzero result from DataSend.sendPageSize becomes PrinterException 5642, thrown
            // inside the synchronized block, which releases the lock as it leaves.
            if (result != 0) throw new JCPrinter.PrinterException(5642);
        }
    }
}
