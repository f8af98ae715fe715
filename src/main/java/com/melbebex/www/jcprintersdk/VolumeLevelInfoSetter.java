package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 编辑打印机的信息，支持设置音量
 */
public class VolumeLevelInfoSetter extends PrinterInfoSetterImpl3 {
    /**
     * printerCode is passed on unchanged to PrinterInfoSetterImpl3.
     */
    public VolumeLevelInfoSetter(int printerCode) {
        super(printerCode);
    }

    @Override
    public int setVolumeLevel(int volume, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only the volume setter is overridden; every other setting comes from PrinterInfoSetterImpl3.
        return DataSend.printerVolumeSetterSend(volume, outputStream, inputStream, callback);
    }
}
