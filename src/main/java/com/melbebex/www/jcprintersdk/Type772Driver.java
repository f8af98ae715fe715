package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for type 772: Type770Driver's components, with the setter that also sets the volume
 * (VolumeLevelInfoSetter) over Bluetooth.
 */
public class Type772Driver extends Type770Driver {

    public Type772Driver(int connectType) {
        super(connectType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // Over Wi-Fi the volume stays unsettable: WifiPrinterInfoSetter returns -3 for
        // setVolumeLevel.
        return printerType == 0 ? new VolumeLevelInfoSetter(printerType) : super.createInfoSetter();
    }
}
