package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 老款打印机操作类
 */

public class LegacyPrinter extends D11PrinterInfoSetter {

    public LegacyPrinter(int version) {
        super(version);
    }

    /**
     * 老款打印机固件更新
     * @param printerModelType 打印机型号
     * @param mOutputStream 打印机的数据输出指针
     * @param mInputStream  打印机的数据输入指针
     * @param upDateDeviceSoftWareCallback 打印机状态回调接口
     * @param printerUpdateDataCheck 打印码
     */
    @Override
    public void dispatchFirmwareUpdate(String printerModelType, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream mOutputStream, InputStream mInputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // The cancel flag is reset first, so a cancel from an earlier upgrade does not stop this
        // one. Both early returns give the link back to the heartbeat, as every other exit does.
        mCancelUpgrade = false;
        if (printerSoftwareFile == null) {
            // Code 4 is reported both when there is no firmware data and when no update
            // instruction can be built for this printerModelType.
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        byte[] update = DataGenerator.generateUpdateFirmwareInstruction(false, printerModelType);
        if (update == null) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        performUpdateHandshakeWithCrc(printerUpdateDataCheck, mOutputStream, mInputStream, upDateDeviceSoftWareCallback, printerSoftwareFile, update);
    }

    /**
     * 设置纸张尺寸类型
     *
     * @param labelType 纸张类型
     * @param deviceKey  打印码16进制字符串
     */
    @Override
    public int setLabelType(int labelType, String deviceKey, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Versions below 2 accept only label types 1, 2, 3 and 5. Anything else returns -3 without
        // sending. Version 2 and above passes any value through.
        if (protocolVersion < 2) {
            if (labelType == 4) {
                return -3;
            }
            if (labelType > 5) {
                return -3;
            }
            if (labelType < 1) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, mOutputStream, mInputStream, callback, false);
    }

    /**
     * 打印机标签走纸定位校准
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, mOutputStream, mInputStream, callback, false);
    }

}
