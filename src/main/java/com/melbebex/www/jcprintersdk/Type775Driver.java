package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * Driver for type 775, the protocol-V3 member of the 768 family (JCPrinter also falls back to it
 * for the rest of that family from protocol 2 on, and for the 4096 family): the components of
 * D11PrinterFactory, whose V3 task is the 384-dot Dot384PrintLayout. JCPrinter hands it the
 * printer's software version before it first asks for the task: firmware 1.19 and up (from which
 * this family's Wi-Fi getter counts history and RFID reads as supported) gets PrinterErrorHandler,
 * the same 384-dot task with page reports on.
 */
public class Type775Driver extends D11PrinterFactory {
    /**
     * This stays null until setSoftwareVersion is called, and then createPrintTask gives the plain
     * task.
     */
    public String softwareVersion;

    public Type775Driver(int version) {
        super(version);
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public PrintTask createPrintTask() {
        // Both conditions must hold. Versions compare as decimals: "1.2" is 1.20 and passes, while
        // "1.100" is 1.1 and does not.
        if (printerType >= 2 && softwareVersionNumber() >= 1.19) {
            // This is a shared instance, not one per call.
            return PrinterErrorHandler.getInstance();
        }
        return super.createPrintTask();
    }

    /** The software version as a number, -1 when none was given or it is not a number. */
    public double softwareVersionNumber() {
        try {
            // A string with two dots such as "1.19.2" is not a number and gives -1.
            return Double.parseDouble(softwareVersion);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }
}
