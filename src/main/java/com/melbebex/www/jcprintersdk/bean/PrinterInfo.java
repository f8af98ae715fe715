package com.melbebex.www.jcprintersdk.bean;

/**
 * What the SDK has read of the connected printer. Versions are numeric strings; "-1" means not
 * read yet and "-2" that the read failed. isSupportGetPrinterInfo: 0 the info block was read, -1
 * not read yet, -2 the printer failed to give it, -3 the printer does not support it.
 */
public class PrinterInfo {
    private String printerHardwareVersion;
    private String printerSoftwareVersion;
    private int isSupportGetPrinterInfo;
    private boolean supportRfid;
    private boolean printerSupportrWriteRfid;

    public PrinterInfo() {
        // A new instance starts in the not-read state.
        refreshData();
    }

    /** Back to the defaults: nothing read yet. */
    public void refreshData() {
        printerHardwareVersion = "-1";
        printerSoftwareVersion = "-1";
        isSupportGetPrinterInfo = -1;
        // The RFID flags stay false until an info block sets them.
        supportRfid = false;
        printerSupportrWriteRfid = false;
    }

    public void setData(PrinterInfo other) {
        // Copies every field, so setData(new PrinterInfo()) resets the same way refreshData does.
        printerHardwareVersion = other.printerHardwareVersion;
        printerSoftwareVersion = other.printerSoftwareVersion;
        isSupportGetPrinterInfo = other.isSupportGetPrinterInfo;
        supportRfid = other.supportRfid;
        printerSupportrWriteRfid = other.printerSupportrWriteRfid;
    }

    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion;
    }

    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion;
    }

    /** The hardware version as a number, -1 when it is not a number. */
    public double getPrinterHardwareVersionNumber() {
        return toNumber(printerHardwareVersion);
    }

    /** The software version as a number, -1 when it is not a number. */
    public double getPrinterSoftwareVersionNumber() {
        return toNumber(printerSoftwareVersion);
    }

    /**
     * Versions built by DataCheck.version have a two-digit minor, so "1.05" stays below "1.19"
     * when compared as numbers.
     */
    private static double toNumber(String version) {
        try {
            // The markers parse as numbers too: "-1" gives -1 and "-2" gives -2. "1.19" gives
            // 1.19, and a null version gives -1.
            return Double.parseDouble(version);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    public boolean isSupportRfid() {
        return supportRfid;
    }

    public void setSupportRfid(boolean supportRfid) {
        this.supportRfid = supportRfid;
    }

    public boolean isPrinterSupportrWriteRfid() {
        return printerSupportrWriteRfid;
    }

    public void setPrinterSupportrWriteRfid(boolean printerSupportrWriteRfid) {
        this.printerSupportrWriteRfid = printerSupportrWriteRfid;
    }
}
