package com.melbebex.www.jcprintersdk.callback;

/**
 * Connection callback of the SDK: the printer link came up, went down, or the printer reported a
 * firmware error on connect.
 */
public interface Callback {
    /**
     * connectMode 0 is the Bluetooth link, as XinbeiyangPrinter passes it.
     */
    void onConnectSuccess(String address, int connectMode);

    void onDisConnect();

    void onFirmErrors();
}
