package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.DzPrinter;
import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver of the Detong printers (type 99): the caller opens and closes the SDK's printer through
 * getPrinter(), and the driver reports the link to its callback (onConnectSuccess once opened,
 * onDisConnect once closed or lost). Pages print through DetongPrinterCore; the printer's info
 * comes from the SDK's printer, so there is no info getter or setter.
 */
public class DzPrinterCore extends BasePrinterFactory {
    /**
     * volatile because setCallback may run on another thread than the SDK's open and close.
     */
    private volatile Callback callback;
    private final IDzPrinter printer = new ReportingPrinter();

    public DzPrinterCore(Callback callback) {
        this.callback = callback;
    }

    public IDzPrinter getPrinter() {
        return printer;
    }

    /**
     * null stops the reports, e.g. before a close the caller does not want to hear of.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public PrintTask createPrintTask() {
        // Every task shares the one reporting printer, so link reports always go to whichever
        // callback is current.
        return new DetongPrinterCore(printer);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }

    /**
     * The SDK's printer, telling the callback when its link opens and ends.
     */
    private final class ReportingPrinter extends DzPrinter {
        @Override
        public boolean openPrinterByAddress(PrinterAddress address) {
            boolean opened = super.openPrinterByAddress(address);
            // Read once into a local, so a setCallback(null) between the null check and the call
            // cannot throw.
            Callback cb = callback;
            if (opened && cb != null) {
                // 0: connected over Bluetooth
                cb.onConnectSuccess(address.macAddress, 0);
            }
            return opened;
        }

        @Override
        public void closePrinter() {
            // Asked before closing: only a close of an opened link reports onDisConnect, so a
            // second close, or one on a never-opened printer, stays silent.
            boolean wasOpened = isPrinterOpened();
            super.closePrinter();
            Callback cb = callback;
            if (wasOpened && cb != null) {
                cb.onDisConnect();
            }
        }
    }
}
