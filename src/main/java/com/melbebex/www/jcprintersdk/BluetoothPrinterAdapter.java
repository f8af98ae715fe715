/*
 * Creates and owns a Bluetooth printer connection and the single BitmapPrintController bound to
 * it. The constructor logs a null context but goes on, and initPrinter then creates the printer
 * and the print task. createPrintTask hands back that same task on every call, while the info
 * setter and getter come back null.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import zpSDK.zpSDK.PrinterInterface;
import zpSDK.zpSDK.zpBluetoothPrinter;

public class BluetoothPrinterAdapter extends BasePrinterFactory {
    public zpBluetoothPrinter printer;
    public Context context;
    public PrintTask printTask;
    public BluetoothPrinterAdapter(Context c) {
        if(c==null){
            DebugLogger.error(BluetoothPrinterAdapter.class.getSimpleName(), "constructor",
                    "context is null!");
        }
        context = c;
        initPrinter();
    }

    /**
     * 获取打印任务的指令封装
     */
    @Override
    public PrintTask createPrintTask() {
        return printTask;
    }

    /**
     * 获取打印机基本信息设置的指令封装
     */
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }

    /**
     * 获取打印机基本信息获取的指令封装
     */
    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    public void disconnect() {
        // close is called only when the printer reports state 3; any other state leaves the
        // connection as it is.
        if(getConnectState() == 3){
            printer.close();
        }
    }

    public PrinterInterface getPrinterInterface() {
        return printer;
    }

    public int getConnectState() {
        return printer.getPrintersState();
    }

    public final void initPrinter(){
        // Calling this again replaces both the printer and the task, so a task obtained earlier
        // stays bound to the old printer.
        printer = new zpBluetoothPrinter(null);
        printTask = new BitmapPrintController(printer, context);
    }

    public boolean connect(String mac){
        return printer.openPrinterSync(mac);
    }

    public void setDensity(int level){
        // Levels are clamped to 1..5 before sending, e.g. 7 → 5 and 0 → 1.
        if(level > 5)level = 5;
        if(level < 1)level = 1;
        getPrinterInterface().settingblackness(level);
    }
}
