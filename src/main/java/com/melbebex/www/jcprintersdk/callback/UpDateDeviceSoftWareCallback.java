package com.melbebex.www.jcprintersdk.callback;

/**
 * Firmware upgrade callback. onUpdateAbnormal codes: 2 not supported, 4 bad input or check
 * failed, 5 refused by the printer, 6 timeout or no reply.
 */
public interface UpDateDeviceSoftWareCallback {
    void onUpdateAbnormal(int code);

    /**
     * percent arrives as text and must be parsed before comparing.
     */
    void onUpgradeProgress(String percent);

    void onUpgradeSuccess();
}
