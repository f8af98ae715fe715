/*
 * Reads printer information over the WiFi command set. Most queries first send a busy query
 * through DataSendWiFi. A result of -2 or -1 is returned at once: as an int, as the strings
 * "-2"/"-1", or as a status key in a map. Otherwise the real query is sent with the matching
 * success head from InstructionSetWiFi, and the reply is parsed by DataCheckWiFi. Several features
 * return -3, "-3", false or a fixed value with no I/O. The voice, area-code and anti-fake reads go
 * through the shared DataSend/DataCheck path instead. Version-gated answers read the shared
 * JCPrinter.printerInfo software version, so that must be filled in first.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.data.DataSendWiFi;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description wifi版本
 */

public class WifiPrinterInfoGetter implements PrinterInfoGetter {
    /**
     * 获取兼容模式
     *
     * @param os
     * @param is
     * @return
     */
    @Override
    public int getPrinterLanguage(OutputStream os, InputStream is, Callback callback) {
        // Language, speed and test page all return -3 at once, without touching either stream.
        return -3;
    }

    @Override
    public int getPrinterSpeed(OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * 能否写入RFID
     *
     * @return
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Fixed false, with no query to the printer.
        return false;
    }

    @Override
    public int getTestPage(OutputStream os, InputStream is) {
        return -3;
    }

    @Override
    public LogBean getPrinterLog(OutputStream os, InputStream is) {
        // Returns a new, empty LogBean; nothing is read from the printer.
        return new LogBean();
    }

    /**
     * 获取打印机标签类型
     *
     * @param os
     * @param is
     * @param callback
     * @return
     */
    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback callback) {
        // Busy pre-check shared by most queries: -2 and -1 are returned unchanged, and any other
        // result lets the real query go ahead.
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(os, is, callback, false);
        if (queryPrinterIsBusyInstructionSend == -2) {
            return -2;
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return -1;
        }
        // checkPrinterInfo's first argument differs per query: 2 here, 0 for density, 9 for
        // electricity and 6 for auto-shutdown. Each of these queries passes 8 to its DataSendWiFi
        // send.
        return DataCheckWiFi.checkPrinterInfo(2, DataSendWiFi.printerLabelGetterInstructionSend(os
                , is, InstructionSetWiFi.getInstance().getPrinterLabelTypeSuccessHead()
                , 8, callback, false));
    }

    /**
     * 获取Flash里边音量等级
     *
     * @param os
     * @param is
     * @return
     */
    @Override
    public int getDeviceVoice(OutputStream os, InputStream is) {
        // Unlike the other getters there is no busy check here, and the reply is parsed with the
        // shared DataCheck using head DEVICE_VOLUME_GETTER.
        byte[] data = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(os, is), CommandConstants.DEVICE_VOLUME_GETTER);

        // A null result from parseContainHeadData is reported as -1 before checkVoice is ever
        // called.
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    /**
     * 获取打印密度
     *
     * @param os
     * @param is
     * @param callback
     * @return
     */
    @Override
    public int getPrinterDensity(OutputStream os, InputStream is, Callback callback) {
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(os, is, callback, false);
        if (queryPrinterIsBusyInstructionSend == -2) {
            return -2;
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return -1;
        }
        // Same busy-then-query pattern as getLabelType, using the density success head and
        // checkPrinterInfo selector 0.
        return DataCheckWiFi.checkPrinterInfo(0, DataSendWiFi.printerDensityGetterInstructionSend(os, is
                , InstructionSetWiFi.getInstance().getPrinterDensitySuccessHead(), 8, callback, false));
    }

    /**
     * 获取打印机序列号
     *
     * @param os
     * @param is
     * @param callback
     * @return
     */
    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback callback) {
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(os, is, callback, false);

        // The String getters return the busy codes as text, so callers compare against "-2" and
        // "-1" rather than ints.
        if (queryPrinterIsBusyInstructionSend == -2) {
            return "-2";
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return "-1";
        }

        // The same serial-number success head is used both to send (with 12 as the size argument)
        // and to locate the payload in the reply.
        byte[] sourceData = DataCheckWiFi.parseContainHeadData(DataSendWiFi.printerSnGetterInstructionSend(os, is
                , InstructionSetWiFi.getInstance().getPrinterSerialNumberSuccessHead(), 12, callback, false),
                InstructionSetWiFi.getInstance().getPrinterSerialNumberSuccessHead());

        // No payload under the success head gives "-1", the same text as the busy failure.
        if (sourceData == null) {
            return "-1";
        }

        // The flag passed to checkPrinterSn depends on the cached software version. For example,
        // 3.5 passes true, while 4.0 or higher passes false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.0) {
            return DataCheck.checkPrinterSn(sourceData, true);
        } else {
            return DataCheck.checkPrinterSn(sourceData, false);
        }
    }

    /**
     * 获取打印机蓝牙地址
     *
     * @param os
     * @param is
     * @param callback
     * @return
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        // There is no busy pre-check here. The command goes straight out with head
        // BLUETOOTH_ADDRESS_GETTER and 13 as the size argument.
        byte[] sourceData = DataSendWiFi.getPrinterBluetoothAddress(os, is, CommandConstants.BLUETOOTH_ADDRESS_GETTER,
                13, callback, false);
        // The reply is checked for RESPONSE_UNSUPPORTED before RESPONSE_FAILED, so it gives "-3" even when
        // both are present; only after both checks is the payload under BLUETOOTH_ADDRESS_GETTER parsed.
        if (DataCheckWiFi.isContainData(sourceData, CommandConstants.RESPONSE_UNSUPPORTED)) {
            return "-3";
        }
        if (DataCheckWiFi.isContainData(sourceData, CommandConstants.RESPONSE_FAILED)) {
            return "-2";
        }
        // The payload is only parsed once neither the unsupported marker nor the failed marker was
        // found in the raw reply.
        byte[] checkedData = DataCheckWiFi.parseContainHeadData(sourceData, CommandConstants.BLUETOOTH_ADDRESS_GETTER);
        return DataCheckWiFi.checkPrinterMacAddress(checkedData);
    }

    /**
     * 获取打印机当前音量
     *
     * @param os
     * @param is
     * @param callback
     * @return
     */
    @Override
    public int getVolumeLevel(OutputStream os, InputStream is, Callback callback) {
        // Volume is reported as -3 with no I/O.
        return -3;
    }

    /**
     * 获取打印机电量
     *
     * @param outputStream
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Busy pre-check, then the electricity query, using checkPrinterInfo selector 9.
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (queryPrinterIsBusyInstructionSend == -2) {
            return -2;
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return -1;
        }
        return DataCheckWiFi.checkPrinterInfo(9, DataSendWiFi.printerElectricityGetterInstructionSend(outputStream, inputStream
                , InstructionSetWiFi.getInstance().getPrinterElectricitySuccessHead()
                , 8, callback, false));
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Busy pre-check, then the auto-shutdown query, using checkPrinterInfo selector 6.
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (queryPrinterIsBusyInstructionSend == -2) {
            return -2;
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return -1;
        }
        return DataCheckWiFi.checkPrinterInfo(6, DataSendWiFi.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream
                , InstructionSetWiFi.getInstance().getPrinterAutoShutdownSuccessHead()
                , 8, callback, false));
    }

    /**
     * 获取蓝牙音量
     *
     * @param os
     * @param is
     * @return
     */
    @Override
    public int getBluetoothVoice(OutputStream os, InputStream is) {
        // Bluetooth volume uses the shared DataSend/DataCheck path with head
        // BLUETOOTH_VOLUME_GETTER and no busy check; if the head is not found, the result is -1.
        byte[] data = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(os, is), CommandConstants.BLUETOOTH_VOLUME_GETTER);
        if (data == null) {
            return -1;
        }

        return DataCheck.checkVoice(data);
    }

    /**
     * 获取打印机硬件版本
     *
     * @param outputStream
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Hardware and software version reads share one shape. A busy code comes back as text.
        // Otherwise the query is sent with its success head and 9 as the size argument, the
        // payload is extracted under that head, and a missing payload gives "-1".
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (queryPrinterIsBusyInstructionSend == -2) {
            return "-2";
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return "-1";
        }

        byte[] sourceData = DataSendWiFi.printerHardWareVersionGetterInstructionSend(outputStream, inputStream
                , InstructionSetWiFi.getInstance().getPrinterHardwareVersionSuccessHead()
                , 9, callback, false);

        byte[] checkedData = DataCheckWiFi.parseContainHeadData(sourceData,
                InstructionSetWiFi.getInstance().getPrinterHardwareVersionSuccessHead());

        if (checkedData == null) {
            return "-1";
        }
        // Only reached with a non-null payload.
        return DataCheckWiFi.checkPrinterHardWareVersion(checkedData);
    }

    /**
     * 获取打印机软件版本
     *
     * @param outputStream
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Same flow as getPrinterHardWareVersion, but with the software-version success head and
        // DataCheckWiFi.checkPrinterSoftWareVersion.
        int queryPrinterIsBusyInstructionSend = DataSendWiFi.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);

        if (queryPrinterIsBusyInstructionSend == -2) {
            return "-2";
        } else if (queryPrinterIsBusyInstructionSend == -1) {
            return "-1";
        }

        byte[] sourceData = DataSendWiFi.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream
                , InstructionSetWiFi.getInstance().getPrinterSoftwareVersionSuccessHead(),
                9, callback, false);

        byte[] checkedData = DataCheckWiFi.parseContainHeadData(sourceData,
                InstructionSetWiFi.getInstance().getPrinterSoftwareVersionSuccessHead());

        if (checkedData == null) {
            return "-1";
        }
        // Only reached with a non-null payload.
        return DataCheckWiFi.checkPrinterSoftWareVersion(checkedData);
    }

    /**
     * 获取无线参数
     *
     * @param outputStream
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // WiFi config is reported as "-3" without querying.
        return "-3";
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream is, Callback callback) {
        // No query is made: the returned PrinterInfo is new, and only its isSupportGetPrinterInfo
        // field is set, to -3.
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String hardwareVersion) {
        // Capacity 7 matches the seven keys filled in the disconnected case below.
        HashMap<String, Object> disconnectData = new HashMap<>(7);

        int isBusy = DataSendWiFi.queryPrinterIsBusyInstructionSend(os, is, callback, false);
        // A busy result of -2 fills fixed placeholders: empty strings for the three text keys, -1
        // for the three numeric keys, and -2 for RfidDefaultState. Callers can therefore read
        // every key without a null check.
        if (isBusy == -2) {
            disconnectData.put("RfidUuid", "");
            disconnectData.put("RfidBarCode", "");
            disconnectData.put("RfidBatchSerialNumber", "");
            disconnectData.put("RfidAllPaperMetres", -1);
            disconnectData.put("RfidUsedPaperMetres", -1);
            disconnectData.put("RfidConsumablesType", -1);
            disconnectData.put("RfidDefaultState", -2);
            return disconnectData;
        } else if (isBusy == -1) {
            // For -1, the map is filled by DataCheckWiFi.setFailData instead of inline.
            DataCheckWiFi.setFailData(disconnectData);
            return disconnectData;
        }

        // This RFID send takes no success head, size or flag, unlike the other WiFi queries.
        byte[] sourceData = DataSendWiFi.printerRFIDInfoGetterInstructionSend(os, is, callback);

        return DataCheckWiFi.checkPrinterRfidParameter(sourceData);
    }

    @Override
    public int getAreaCode(OutputStream os, InputStream is, Callback callback) {
        // This always goes through the non-WiFi DataSend path with head AREA_CODE_GETTER, with no busy check,
        // and the last flag is true.
        byte[] sourceData = DataSend.printerAreaGetterInstructionSend(os, is,
                CommandConstants.AREA_CODE_GETTER, 9, callback, true);

        // Area code skips the busy check and uses the shared DataSend/DataCheck path with head
        // AREA_CODE_GETTER, 9 as the size argument, and a final flag of true.
        byte[] checkedData = DataCheck.parseContainHeadData(sourceData, CommandConstants.AREA_CODE_GETTER);

        // checkedData goes straight to checkAreaCode, so a reply without the head is handled
        // entirely by that method.
        int object = DataCheck.checkAreaCode(checkedData);

        return object;
    }

    @Override
    public int getPrintMode(OutputStream os, InputStream is, Callback callback) {
        // Constant 1, with no I/O; LabelPrinter returns 2 for the same call.
        return 1;
    }

    /**
     * 获取接口模式
     *
     * @param outputStream
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Network state is reported as -3 with no I/O.
        return -3;
    }

    /**
     * 获取抗伪码
     *
     * @param os
     * @param is
     * @return
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream os, InputStream is) {
        // The result of DataSend.printerGetAntiFake is returned as is, with no busy check.
        return DataSend.printerGetAntiFake(os, is);
    }

    @Override
    public boolean isSupportSetMaterial() {
        // Fixed false, with no query to the printer.
        return false;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream os, InputStream is, Callback callback, String hardwareVersion) {
        // Unlike LabelPrinter, which appends a second RFID block, this list always holds just one
        // map, from getPrinterRfidParameter.
        List<HashMap<String,Object>> rfidParameters = new ArrayList<>();
        HashMap<String, Object> printerRfidParameter = getPrinterRfidParameter(os, is, callback, hardwareVersion);
        rfidParameters.add(printerRfidParameter);
        return rfidParameters;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback) {
        // Capacity 3 matches the three keys written on each busy-failure branch.
        HashMap<String, Object> printerSuccessParameter = new HashMap<>(3);

        int isBusy = DataSendWiFi.queryPrinterIsBusyInstructionSend(os, is, callback, false);

        // Both busy failures put the busy code in RfidDefaultState and -1 in both counters, so all
        // three keys are always present.
        if (isBusy == -2) {
            printerSuccessParameter.put("RfidDefaultState",-2);
            printerSuccessParameter.put("RfidReadTotalNumber",-1);
            printerSuccessParameter.put("RfidReadSuccessNumber",-1);
            return printerSuccessParameter;
        } else if (isBusy == -1) {
            printerSuccessParameter.put("RfidDefaultState",-1);
            printerSuccessParameter.put("RfidReadTotalNumber",-1);
            printerSuccessParameter.put("RfidReadSuccessNumber",-1);
            return printerSuccessParameter;
        }else {
            // Only when the printer is not busy is the success-times query sent, with its reply
            // parsed by DataCheckWiFi.
            byte[] sourceData = DataSendWiFi.getPrinterRfidSuccessTimes(os, is, callback,false);
            return DataCheckWiFi.getPrinterRfidSuccessTimes(sourceData);
        }
    }

    /**
     * 是否支持获取打印机RFID成功次数
     *
     * @return
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // Support depends on the cached software version: for example, 1.18 gives false and 1.19
        // gives true.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        // Same 1.19 threshold as the RFID success-times check, and the same threshold
        // getPrintingHistory uses to refuse early.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {
        // The empty list is created up front, so every early return still puts a non-null
        // rfidHistoryMetres value in the map.
        ArrayList<PrintingHistoryData> messageHashMap = new ArrayList<>();
        HashMap<String, Object> printerHistoryParameter = new HashMap<>(2);

        // Below 1.19 the method returns status -3 with an empty list before any bytes are sent,
        // including the busy query.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            printerHistoryParameter.put("rfidHistoryMetresStatusCode", -3);
            printerHistoryParameter.put("rfidHistoryMetres", messageHashMap);
            return printerHistoryParameter;
        }

        // The busy codes become the status code, and the empty list is kept.
        int isBusy = DataSendWiFi.queryPrinterIsBusyInstructionSend(os, is, callback, false);

        if (isBusy == -2) {
            printerHistoryParameter.put("rfidHistoryMetresStatusCode", -2);
            printerHistoryParameter.put("rfidHistoryMetres", messageHashMap);
            return printerHistoryParameter;
        } else if (isBusy == -1) {
            printerHistoryParameter.put("rfidHistoryMetresStatusCode", -1);
            printerHistoryParameter.put("rfidHistoryMetres", messageHashMap);
            return printerHistoryParameter;
        }

        byte[] printerHistory = DataSendWiFi.printerPrintingHistorySend(os, is, callback, false);
        // The reply is only parsed when it is non-empty; an empty reply leaves the list empty.
        if (printerHistory.length > 0) {
            messageHashMap = DataCheckWiFi.printingHistoryData(printerHistory, callback);
        }

        // Status 0 needs at least one parsed record. An empty reply, or one that parses to
        // nothing, gives -1: the same code as a busy failure.
        if (messageHashMap.size() > 0) {
            printerHistoryParameter.put("rfidHistoryMetresStatusCode", 0);
        } else {
            printerHistoryParameter.put("rfidHistoryMetresStatusCode", -1);
        }
        // The list is always stored, even when empty.
        printerHistoryParameter.put("rfidHistoryMetres", messageHashMap);
        return printerHistoryParameter;
    }

}
