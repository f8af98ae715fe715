package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * @description 打印机信息设置类
 */

public class LabelTypeSetter extends VolumeLevelInfoSetter {


    /**
     * Extends the volume-level setter and overrides only the label-type command.
     */
    public LabelTypeSetter(int printerType) {
        super(printerType);
    }

    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream os, InputStream is, Callback callback) {
        // softwareVersion is ignored; the label type is sent through the shared DataSend command,
        // with the last flag set to true.
        return DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
    }
}
