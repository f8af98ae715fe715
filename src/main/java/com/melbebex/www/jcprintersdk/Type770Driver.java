package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for type 770, built with the connect type (0 Bluetooth, 1 Wi-Fi) where the other
 * drivers take the protocol version, so its jobs always push pages synchronously. The connect
 * type picks the link's components: PrintTaskSelector's task, and over Wi-Fi the Wi-Fi getter
 * and setter (WifiPrinterInfoGetter, WifiPrinterInfoSetter), over Bluetooth PrinterInfoQuery
 * and this family's setter PrinterInfoSetterImpl3. Type772Driver and Type774Driver build on it.
 */
public class Type770Driver extends BasePrinterFactory {

    public Type770Driver(int connectType) {
        // In this class printerType holds the connect type, not a protocol version.
        super(connectType);
    }

    @Override
    public PrintTask createPrintTask() {
        // The task is picked from the connect type, not from a protocol version.
        return PrintTaskSelector.selectTask(printerType);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // Any value but 0 takes the Wi-Fi getter, not only 1.
        return printerType == 0 ? new PrinterInfoQuery() : new WifiPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // Only 0 gets the Bluetooth setter, and every other value gets the Wi-Fi setter.
        return printerType == 0 ? new PrinterInfoSetterImpl3(printerType) : new WifiPrinterInfoSetter();
    }
}
