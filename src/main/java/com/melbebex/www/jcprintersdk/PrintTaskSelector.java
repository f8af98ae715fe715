package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

/**
 * 选择正确的任务类型
 * */

public class PrintTaskSelector {
    public static PrintTask currentTask;

    /**
     * Type 0 (Bluetooth) picks the standard Bluetooth task D110PrintTask and any other value picks
     * the WiFi task. The choice is also kept in the static currentTask.
     */
    public static PrintTask selectTask(int type) {
        if (type == 0) {
            currentTask = D110PrintTask.getInstance();
        } else {
            currentTask = B21WiFiPrintTask.getInstance();
        }
        return currentTask;
    }
}
