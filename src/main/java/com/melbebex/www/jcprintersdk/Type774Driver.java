package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for type 774: Type770Driver's components, with the volume setter that sends any label
 * type unchecked (LabelTypeSetter) over Bluetooth.
 */
public class Type774Driver extends Type770Driver {

    public Type774Driver(int connectType) {
        super(connectType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // Only Bluetooth changes. Wi-Fi keeps WifiPrinterInfoSetter and its label type checks.
        return printerType == 0 ? new LabelTypeSetter(printerType) : super.createInfoSetter();
    }
}
