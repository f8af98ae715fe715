package com.melbebex.www.jcprintersdk;

/**
 * A protocol-V3 task for printers that measure the gap between labels; the job hands it the gap
 * the printer reports before printing.
 */
public abstract class GapDetectPrintTask extends ProtocolV3PrinterTask {
    /**
     * 标签缝隙高度
     */
    public int labelChinkHeight;

    /**
     * Holds the last value set; 0 until the job sets it.
     */
    public void setLabelChinkHeight(int labelChinkHeight) {
        this.labelChinkHeight = labelChinkHeight;
    }
}
