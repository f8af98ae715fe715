// Stand-in for a vendor SDK we do not have (the Detong label-printer SDK): only the members this
// project calls, and print, which its print task needs. DzPrinter implements it.
package com.dothantech.printer;

import android.graphics.Bitmap;

public interface IDzPrinter {

    enum PrinterState {
        Disconnected,
        Connecting,
        Connected
    }

    enum AddressType {
        SPP
    }

    /** A printer's Bluetooth address and how to reach it. */
    class PrinterAddress {
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    /** What the printer says of itself; null where it did not answer. */
    class PrinterInfo {
        public String deviceVersion;
        public String softwareVersion;
    }

    /** Connects to the printer; blocks until connected or failed. */
    boolean openPrinterByAddress(PrinterAddress address);

    boolean isPrinterOpened();

    PrinterState getPrinterState();

    void closePrinter();

    /** Asks the connected printer for its versions. */
    PrinterInfo getPrinterInfo();

    /** Prints one page; true once it is sent. */
    boolean print(Bitmap page, int density, int labelType);
}
