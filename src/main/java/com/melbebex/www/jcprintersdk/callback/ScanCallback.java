package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;

/**
 * Printer search callback: one onScan per printer found, then onFinish.
 */
public interface ScanCallback {
    void onScan(PrinterDevice device);

    /**
     * Called once, after the last onScan.
     */
    void onFinish();
}
