/*
 * Reads printer settings, the serial number, basic information, print history and RFID data by
 * sending a request through DataSend and decoding the reply with DataCheck. Several queries screen
 * replies the same way: an unsupported reply maps to -3, a failed reply to -2 and an empty or
 * unparsable one to -1. Depending on the method, the code comes back as an int, a string or a map
 * entry. The RFID capability checks read the cached JCPrinter.printerInfo rather than asking the
 * printer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于获取打印机硬件信息
 */
public class PrinterInfoQuery extends PrinterInfoGetterImpl {
    /**
     * History queries and RFID success-count queries are both reported as supported.
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }
    /**
     * 打印机浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream,
                                 InputStream inputStream, Callback infoGetterCallback) {
        // The density, label type and speed queries send their getter command with the same
        // argument 8 and return DataSend's int result unchanged.
        return DataSend.printerDensityGetterInstructionSend(
                outputStream, inputStream, CommandConstants.DENSITY_GETTER,
                8, infoGetterCallback, false);
    }

    /**
     * 标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback infoGetterCallback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, CommandConstants.LABEL_TYPE_GETTER, 8, infoGetterCallback, false);
    }

    /**
     * 打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback infoGetterCallback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, CommandConstants.SPEED_GETTER, 8, infoGetterCallback, false);
    }

    /**
     * 打印机网络状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback getInfoCallback) {
        // Always -3, the code the other queries here use for an unsupported reply; no command is
        // sent.
        return -3;
    }

    /**
     * 打印机SN
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback infoGetterCallback) {
        byte[] command = CommandConstants.SN_GETTER;
        byte[] data = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, command, infoGetterCallback, false);
        // Unsupported is checked before failed, and then the reply is parsed against the command's
        // header; a reply that fails that parse gives "-1".
        if (DataCheck.isContainData(data, CommandConstants.RESPONSE_UNSUPPORTED)) {
            return "-3";
        }
        if (DataCheck.isContainData(data, CommandConstants.RESPONSE_FAILED)) {
            return "-2";
        }
        data = DataCheck.parseContainHeadData(data, command);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(data, false);
    }

    /**
     * 判断打印机是否支持rfid写入
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Answered from the cached printer info; nothing is sent to the printer.
        return JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    /**
     * 获取打印机基础信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback infoGetterCallback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] data = DataSend.getPrinterInformation(outputStream, inputStream, infoGetterCallback, false);
        if (DataCheck.isContainData(data, CommandConstants.RESPONSE_UNSUPPORTED)) {
            // On an unsupported or failed reply only the support flag is set on an otherwise empty
            // PrinterInfo. Otherwise the object parsed by DataCheck is returned, and the one
            // created above is discarded.
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(data, CommandConstants.RESPONSE_FAILED)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(data, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //关闭打印中状态
        UpdateStateHolder.getInstance().setIdle(false);
        byte[] data = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        //reset state
        UpdateStateHolder.getInstance().setIdle(true);
        // Parsing happens after the idle flag is restored, so only the exchange itself runs with
        // the holder marked busy.
        return DataCheck.getPrinterRfidSuccessTimes(data);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> printHistoryList = new ArrayList<>();
        // The map always carries two keys, the status code and the list, and the list stays empty
        // on every path except a successful parse.
        HashMap<String, Object> rfidHistoryMetresMap = new HashMap<>(2);
        byte[] printHistory = DataSend.printerPrintingHistorySend(outputStream,inputStream,callback,false);
        // Here a failed reply is tested before an unsupported one, the reverse of getPrinterSn.
        if (DataCheck.isContainData(printHistory, CommandConstants.RESPONSE_FAILED)) {
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode",-2);
            rfidHistoryMetresMap.put("rfidHistoryMetres",printHistoryList);
            return rfidHistoryMetresMap;
        }
        if (DataCheck.isContainData(printHistory, CommandConstants.RESPONSE_UNSUPPORTED)) {
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode",-3);
            rfidHistoryMetresMap.put("rfidHistoryMetres",printHistoryList);
            return rfidHistoryMetresMap;
        }
        // A non-empty reply is parsed and marked 0; an empty reply gives -1 with an empty list.
        if (printHistory.length > 0) {
            printHistoryList = DataCheck.printingHistoryData(printHistory,callback, false);
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode",0);
        } else {
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode",-1);
        }
        rfidHistoryMetresMap.put("rfidHistoryMetres",printHistoryList);
        return rfidHistoryMetresMap;
    }

    /**
     * 获取打印机RFID信息
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback rfidInfoGetterCallback, String hardwareVersion) {
        // 判断不支持rfid打印机，放回特定rfid信息
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            // Printers without RFID get fixed placeholders with no command sent: empty strings for
            // the three identifiers and -3 for the four numeric fields.
            HashMap<String, Object> rfidDataMap = new HashMap<>(7);
            rfidDataMap.put("RfidUuid", "");
            rfidDataMap.put("RfidBarCode", "");
            rfidDataMap.put("RfidBatchSerialNumber", "");
            rfidDataMap.put("RfidAllPaperMetres", -3);
            rfidDataMap.put("RfidUsedPaperMetres", -3);
            rfidDataMap.put("RfidConsumablesType", -3);
            rfidDataMap.put("RfidDefaultState", -3);
            return rfidDataMap;
        }
        byte[] rfidData = DataSend.printerRFIDInfoGetterInstructionSend(
                outputStream, inputStream, rfidInfoGetterCallback, false);
        // For RFID-capable printers, DataCheck decodes the raw reply.
        return DataCheck.checkPrinterRfidParameter(rfidData);
    }

}
