/*
 * Answers printer queries over a supplied output/input stream pair by handing each request to
 * DataSend and, where a raw reply comes back, classifying it with DataCheck. Replies that contain
 * one of the two unsupported-response markers become status codes, with -3 for
 * APP_UNSUPPORTED_RESPONSE and -2 for PRINTER_UNSUPPORTED_RESPONSE, instead of being parsed. The
 * RFID checks read the shared static JCPrinter.printerInfo rather than the printer. The network
 * query and the two support flags return fixed values.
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

public  class PrinterInfoQuery2 extends PrinterInfoQuery {


    /**
     * 获取打印标签类型
     *
     * @return 标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream,
                CommandConstants.GET_LABEL_TYPE, 8,callback,false);
    }

    /**
     * 获取打印密度
     *
     * @return 打印密度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, CommandConstants.GET_DENSITY, 8,callback,false);
    }


    /**
     * 获取打印机信息
     *
     * @return 打印机信息实体
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // This default object is what gets returned when the reply matches an unsupported marker;
        // only its support flag is set.
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] data = DataSend.getPrinterInformation(outputStream, inputStream,callback,false);
        // The app-unsupported marker is tested first, so a reply containing both markers yields
        // -3.
        if (DataCheck.isContainData(data, CommandConstants.APP_UNSUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
        } else if (DataCheck.isContainData(data,CommandConstants.PRINTER_UNSUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
        } else {
            // Any other reply is parsed, and the parsed object replaces the default one.
            printerInfo = DataCheck.checkPrinterInformation(data,false);
        }
        return printerInfo;
    }

    /**
     * 获取打印速度
     *
     * @return 打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, CommandConstants.GET_SPEED, 8,callback,false);
    }

    /**
     * 判断是否支持获取RFID信息
     * @return boolean
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // This is fixed at true; whether RFID data is actually read is decided by
        // getPrinterRfidParameter from the shared printer info.
        return true;
    }


    /**
     * 获取RFID信息
     *
     * @return 返回打印机RFID状态
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String hardwareVersion) {
        // With no RFID support, a fixed map is returned without touching the streams: the three
        // string fields are empty and the four numeric fields are -3.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> noneInfo = new HashMap<>(7);
            noneInfo.put("RfidUuid", "");
            noneInfo.put("RfidBarCode", "");
            noneInfo.put("RfidBatchSerialNumber", "");
            noneInfo.put("RfidAllPaperMetres", -3);
            noneInfo.put("RfidUsedPaperMetres", -3);
            noneInfo.put("RfidConsumablesType", -3);
            noneInfo.put("RfidDefaultState", -3);
            return noneInfo;
        } else {
            // The raw RFID reply goes straight to the parser, so the map's contents come from
            // DataCheck.
            return DataCheck.checkPrinterRfidParameter
                    (DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false));
        }
    }

    /**
     * 判断是否支持写RFID
     * @return boolean
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Answered from the shared printer info; no command is sent.
        return  JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    /**
     * 获取无线网络状态
     *
     * @return 固定返回-3
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No request is sent; the result is -3 on every call.
        return -3;
    }

    /**
     * 获取打印记录
     *
     * @return 打印机历史数据，封装map对象（无数据为空数组）
     * key:rfidHistoryMetresStatusCode 整型
     * 0 成功 -1 无返回数据 -2 打印机不支持 -3 应用程序不支持
     * key:rfidHistoryMetres ArrayList<PrintingHistoryData>
     */
    @Override
    public HashMap<String,Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The same empty list is put under rfidHistoryMetres on every early path, so that key
        // always holds a list.
        ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] data = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback,false);

        // Here the printer-unsupported marker is tested first, the opposite order to
        // getPrinterInformation, so a reply containing both markers gives -2.
        if (DataCheck.isContainData(data, CommandConstants.PRINTER_UNSUPPORTED_RESPONSE)) {
            map.put("rfidHistoryMetresStatusCode", -2);
            map.put("rfidHistoryMetres",printingHistoryDataList);
            return map;
        } else if (DataCheck.isContainData(data, CommandConstants.APP_UNSUPPORTED_RESPONSE)) {
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres",printingHistoryDataList);
            return map;
        }
        // A non-empty reply without either marker is parsed and gets status 0 however many entries
        // come out; an empty reply gives -1 and the empty list.
        if (data.length > 0) {
            //检验返回数据
            printingHistoryDataList = DataCheck.printingHistoryData(data,callback,false);
            map.put("rfidHistoryMetresStatusCode", 0);
        }else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", printingHistoryDataList);
        return map;
    }

    /**
     * 判断是否支持获取打印记录
     * @return boolean
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // This is fixed at true.
        return true;
    }
}
