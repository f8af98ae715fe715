/*
 * Applies printer settings over a WiFi link through DataSendWiFi. Most supported setters first
 * send a busy query and return its -2 or -1 unchanged, then check their argument range and return
 * -3 when it fails, send the setting, and map a failed send to -1 and success to 0. Settings this
 * class does not handle return -3 without any I/O, and firmware upgrade requests are refused
 * through the callback with code 2. The two voice setters instead hand off to DataSend and return
 * its result as is.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机设置实现类
 *
 */

public class WifiPrinterInfoSetter implements PrinterInfoSetter {
    @Override
    public int setLabelType(int type, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Type 4 is refused before any I/O; other out-of-range types are only caught after the
        // busy query has been sent.
        if(type==4){
            return -3;
        }
        int res = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream,inputStream, callback, false);
        if(res==-2){
            return -2;
        }
        if(res==-1){
            return -1;
        }
        // Together with the check above, only types 1, 2, 3 and 5 reach the printer.
        if(type > 0x05 || type < 0x01){
            return -3;
        }
        boolean data = DataSendWiFi.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, false);
        if(!data){
            return -1;
        }
        return 0;
    }

    /**
     * Only density is sent and the hardwareVersion string is ignored. Accepted range is -2 to 5
     * inclusive, and anything else gives -3 after the busy query.
     */
    @Override
    public int setPrinterDensity(String hardwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int res = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream,inputStream, callback, false);
        if(res==-2){
            return -2;
        }
        if(res==-1){
            return -1;
        }
        if(density > 0x05 || density < -2){
            return -3;
        }
        boolean data = DataSendWiFi.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
        if(!data){
            return -1;
        }
        return 0;
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Sets the shared UpdateStateHolder cancel flag; nothing is sent to the printer.
        UpdateStateHolder.getInstance().setCancelled(true);
    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback){
        // Only mode 1 is accepted, and it is reported as set without sending anything.
        if (mode == 0x01){
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int res = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream,inputStream, callback, false);
        if(res==-2){
            return -2;
        }
        if(res==-1){
            return -1;
        }
        // Accepted times are 1 to 4 inclusive; 0 or 5 return -3, but only after the busy query.
        if(time > 0x04 || time < 0x01){
            return -3;
        }
        boolean data = DataSendWiFi.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, false);
        if(!data){
            return -1;
        }
        return 0;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reset takes no argument, so only the busy query and the send itself can fail it.
        int res = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream,inputStream, callback, false);
        if(res==-2){
            return -2;
        }
        if(res==-1){
            return -1;
        }
        boolean data = DataSendWiFi.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
        if(!data){
            return -1;
        }
        return 0;
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // No busy query here; the code from DataSend.setDeviceVoiceSend is returned unchanged, and
        // the Bluetooth voice setter below works the same way.
        return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int btVoice, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(btVoice, outputStream, inputStream);
    }

    @Override
    public int setPositioningCalibration(int offset, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int res = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream,inputStream, callback, false);
        if(res==-2){
            return -2;
        }
        if(res==-1){
            return -1;
        }
        // offset is sent without a range check, and this send takes no callback.
        boolean data = DataSendWiFi.printerLabelPositioningCalibrationSetterInstructionSend(
                offset, outputStream, inputStream);
        if(!data){
            return -1;
        }
        return 0;
    }

    @Override
    public void setUpdateFirmwareRequest(String firmwareVersion, String productName, String hardwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback){
        // The request is refused with abnormal code 2 and the shared update state is marked
        // cancelled; firmwareData is never sent.
        callback.onUpdateAbnormal(2);
        UpdateStateHolder.getInstance().setCancelled(true);
    }

    @Override
    public void setMainControlPanelUpgrade(String firmwareVersion, String productName, String hardwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Refused with the same code 2, but unlike the firmware request it leaves the cancel flag
        // as it is.
        upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    @Override
    public void cancelMainControlPanelUpgrade() {
    }


}
