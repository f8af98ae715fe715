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
     * @param deviceCode 打印机型号
     * @param mOutputStream 打印机的数据输出指针
     * @param mInputStream  打印机的数据输入指针
     * @param upDateDeviceSoftWareCallback 打印机状态回调接口
     * @param deviceKey 打印码
     */
    @Override
    public void dispatchFirmwareUpdate(String deviceCode, String branch, String simKey, byte[] softwareUrl, String deviceKey, OutputStream mOutputStream, InputStream mInputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // The cancel flag is reset first, so a cancel from an earlier upgrade does not stop this
        // one. Both early returns give the link back to the heartbeat, as every other exit does.
        mCancelUpgrade = false;
        if (softwareUrl == null) {
            // Code 4 is reported both when there is no firmware data and when no update
            // instruction can be built for this deviceCode.
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        byte[] update = DataGenerator.generateUpdateFirmwareInstruction(false, deviceCode);
        if (update == null) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        performUpdateHandshakeWithCrc(deviceKey, mOutputStream, mInputStream, upDateDeviceSoftWareCallback, softwareUrl, update);
    }

    /**
     * 设置纸张尺寸类型
     *
     * @param digestormm 纸张类型
     * @param deviceKey  打印码16进制字符串
     */
    @Override
    public int setLabelType(int digestormm, String deviceKey, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Versions below 2 accept only label types 1, 2, 3 and 5. Anything else returns -3 without
        // sending. Version 2 and above passes any value through.
        if (protocolVersion < 2) {
            if (digestormm == 4) {
                return -3;
            }
            if (digestormm > 5) {
                return -3;
            }
            if (digestormm < 1) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(digestormm, mOutputStream, mInputStream, callback, false);
    }

    /**
     * 打印机标签走纸定位校准
     */
    @Override
    public int setPositioningCalibration(int digestormm, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(digestormm, mOutputStream, mInputStream, callback, false);
    }

}
