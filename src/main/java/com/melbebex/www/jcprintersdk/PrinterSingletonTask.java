package com.melbebex.www.jcprintersdk;

public class PrinterSingletonTask extends ProtocolV4PrinterTask {
    public static PrinterSingletonTask instance;

    /**
     * Double-checked lazy creation. The field is public and not volatile, so callers can also
     * replace it directly.
     */
    public static PrinterSingletonTask getInstance() {
        if (instance == null) {
            synchronized (PrinterSingletonTask.class) {
                if (instance == null) {
                    instance = new PrinterSingletonTask();
                }
            }
        }
        return instance;
    }
}
