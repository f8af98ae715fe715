package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * Print job callback.
 */
public interface PrintCallback {
    /**
     * The onError codes keep the client code in the high byte, so 0x0A01 reaches the client as 10.
     */
    void onProgress(int index, int printQuantity, HashMap<String, Object> hashMap);

    /** An internal error code such as 0x0A01; the high byte is the code the client sees. */
    void onError(int errorCode);

    void onError(int errorCode, int printState);

    void onRibbonUsed(double ribbonLen);

    void onPause(boolean pause);

    void onResume(boolean resume);

    void onBufferFree(int pageIndex, int bufferSize);

    void onConcelJob(boolean success);
}
