package com.melbebex.www.jcprintersdk;

public class PrinterSingletonTask extends ProtocolV4PrinterTask {
    public static volatile PrinterSingletonTask instance;

    /**
     * Double-checked lazy creation; the field is volatile, so no thread sees a task half built.
     * The field is public, so callers can also replace it directly.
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
