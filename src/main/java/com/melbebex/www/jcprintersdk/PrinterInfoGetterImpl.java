/*
 * Reads printer settings and identity over the given streams: each query sends its request through
 * DataSend and, where the reply needs it, finds the payload after the request's header with
 * DataCheck.parseContainHeadData before a DataCheck or DataCheckWiFi parser turns it into a value.
 * When no payload is found, the string queries and getPrinterInformation pass the raw reply to
 * failureCode, so a refusal can be told from silence. The class holds no state, and several
 * answers (language, Wi-Fi, log, history and the capability flags) are constants returned without
 * writing to the stream.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 蓝牙协议获取打印机信息的实现类: every query goes over DataSend and its reply through DataCheck.
 * String results carry DataSend's codes as text: "-3" not supported by the application, "-2"
 * refused or not supported by the printer, "-1" no answer. Queries this protocol has no request
 * for answer -3 without sending. PrinterInfoQuery and the drivers' getters build on it.
 */
public class PrinterInfoGetterImpl implements PrinterInfoGetter {

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The int DataSend returns goes straight back as the result, so its negative codes reach
        // the caller unchanged.
        return DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, CommandConstants.ELECTRICITY_HEAD, 8, callback, false);
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Nothing is written to the stream; -3 tells the caller the application has no request for
        // this.
        return -3;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, CommandConstants.DENSITY_GETTER, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, CommandConstants.SPEED_GETTER, 8, callback, false);
    }

    /**
     * 打印模式：固定为1，与设置类（只接受模式1）一致
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No request is sent, so this holds even when the printer is unreachable.
        return 1;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, CommandConstants.LABEL_TYPE_GETTER, 8, callback, false);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // SN, software and hardware version all follow one pattern: send, look for the payload
        // behind the request header, and fall back to failureCode when it is absent.
        byte[] data = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, CommandConstants.SN_GETTER, callback, false);
        byte[] payload = DataCheck.parseContainHeadData(data, CommandConstants.SN_GETTER);
        // For example, a reply that carries only RESPONSE_FAILED and no SN_GETTER header gives a
        // null payload and the string "-2".
        return payload == null ? String.valueOf(failureCode(data)) : DataCheck.checkPrinterSn(payload, false);
    }

    /**
     * 软件版本，如"3.28"; asked on its own, for printers without the information block too.
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The payload goes to the Wi-Fi checker, so a version from this protocol comes back in the
        // same form as one read over Wi-Fi.
        byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, CommandConstants.SOFTWARE_VERSION_GETTER, 9, callback, false);
        byte[] payload = DataCheck.parseContainHeadData(data, CommandConstants.SOFTWARE_VERSION_GETTER);
        return payload == null ? String.valueOf(failureCode(data)) : DataCheckWiFi.checkPrinterSoftWareVersion(payload);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, CommandConstants.HARDWARE_VERSION_GETTER, 9, callback, false);
        byte[] payload = DataCheck.parseContainHeadData(data, CommandConstants.HARDWARE_VERSION_GETTER);
        return payload == null ? String.valueOf(failureCode(data)) : DataCheckWiFi.checkPrinterHardWareVersion(payload);
    }

    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        PrinterInfo printerInfo = DataCheck.checkPrinterInformation(data, false);
        // No information block: the negative reply says why, else the printer did not answer.
        if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
            // The flag is overwritten with the reason, so a caller sees -3, -2 or -1 here instead
            // of whatever checkPrinterInformation set.
            printerInfo.setIsSupportGetPrinterInfo(failureCode(data));
        }
        return printerInfo;
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unlike the other queries this passes true as DataSend's last flag, and the parse result
        // goes to checkAreaCode even when it is null, so the no-answer value is whatever
        // checkAreaCode gives.
        byte[] data = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, CommandConstants.AREA_CODE_GETTER, 9, callback, true);
        return DataCheck.checkAreaCode(DataCheck.parseContainHeadData(data, CommandConstants.AREA_CODE_GETTER));
    }

    /**
     * 获取标签RFID信息; 读取失败时各数值为-1（见DataCheck）
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String hardwareVersion) {
        // hardwareVersion plays no part here; the whole reply goes to DataCheck, which fills the
        // map.
        byte[] data = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(data);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String hardwareVersion) {
        List<HashMap<String, Object>> rfidParameters = new ArrayList<>();
        // This protocol reads one RFID record, so the list always holds exactly one map, failed
        // readings included.
        rfidParameters.add(getPrinterRfidParameter(outputStream, inputStream, callback, hardwareVersion));
        return rfidParameters;
    }

    /**
     * RFID读取次数：这类打印机不支持 (isSupportGetPrinterSuccessRfid)，各值为-3
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Every value is the constant -3 and no request is sent, matching
        // isSupportGetPrinterSuccessRfid returning false.
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("RfidDefaultState", -3);
        map.put("RfidReadTotalNumber", -3);
        map.put("RfidReadSuccessNumber", -3);
        return map;
    }

    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // An empty LogBean, built without any request to the printer.
        return new LogBean();
    }

    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 打印历史：这类打印机不支持 (isSupportGetPrinterHistory)，状态码-3，列表为空
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The status is -3 and the history list stays empty, matching isSupportGetPrinterHistory
        // returning false.
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("rfidHistoryMetresStatusCode", -3);
        map.put("rfidHistoryMetres", new ArrayList<PrintingHistoryData>());
        return map;
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        byte[] data = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(outputStream, inputStream), CommandConstants.DEVICE_VOLUME_GETTER);
        // A missing payload gives -1 here whatever the reply said; unlike the string queries, this
        // does not tell a refusal from silence.
        return data == null ? -1 : DataCheck.checkVoice(data);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        // Same path as getDeviceVoice, with the Bluetooth volume request and header.
        byte[] data = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(outputStream, inputStream), CommandConstants.BLUETOOTH_VOLUME_GETTER);
        return data == null ? -1 : DataCheck.checkVoice(data);
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // The string from DataSend is returned as it is, with no header search or parse step here.
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // The capability flags below are fixed answers; none of them queries the printer.
        return false;
    }

    /**
     * The stream-less check cannot ask the printer; PrinterInfoQuery answers from what the SDK read.
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return false;
    }

    /** Why a reply holds no answer: -3 it says unsupported, -2 failed, else -1 (none came). */
    private static int failureCode(byte[] data) {
        // Unsupported is checked before failed, so a reply holding both markers gives -3.
        if (DataCheck.isContainData(data, CommandConstants.RESPONSE_UNSUPPORTED)) {
            return -3;
        }
        if (DataCheck.isContainData(data, CommandConstants.RESPONSE_FAILED)) {
            return -2;
        }
        // Any reply with neither marker counts as no answer, even one that arrived.
        return -1;
    }
}
