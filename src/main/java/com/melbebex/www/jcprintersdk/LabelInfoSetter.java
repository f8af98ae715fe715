/*
 * Label-printer setter built on PrinterInfoSetterImpl3: it accepts only print mode 2 without
 * talking to the printer, and sends label-type and positioning-calibration commands through
 * DataSend. Everything else is inherited.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * @description 打印机信息设置类
 */

public class LabelInfoSetter extends PrinterInfoSetterImpl3 {

    public LabelInfoSetter(int printerType) {
        super(printerType);
    }

    @Override
    public int setPrintMode(int mode, OutputStream os, InputStream is, Callback callback) {
        // Only mode 2 is accepted, and no command is sent either way: 2 gives 0, and any other
        // value, such as 1, gives -3.
        if (mode == 2) {
            return 0;
        } else {
            return -3;
        }
    }

    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream os, InputStream is, Callback callback) {
        // softwareVersion is ignored here, and the final flag is true, whereas the calibration
        // command below passes false.
        return DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
    }

    /**
     * 设置定位校准
     *
     * @param direction 走纸方向
     * @param os        os输出流
     */
    @Override
    public int setPositioningCalibration(int direction, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(direction, os, is, callback, false);
    }
}
