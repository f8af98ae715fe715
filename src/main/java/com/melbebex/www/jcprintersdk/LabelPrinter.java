/*
 * Info getter for label printers. It queries the label type, reports print mode 2 with no I/O, and
 * returns RFID data as a two-entry list. The first entry is the inherited single-block read. The
 * second comes from a separate RFID2 command, whose metre counts are multiplied by 10 when that
 * block's RfidDefaultState is 0.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Label-printer variant of InfoGetterImpl that adds a second RFID block and fixes the print mode
 * at 2.
 */
public class LabelPrinter extends InfoGetterImpl {

    public LabelPrinter(int printerType) {
        super(printerType);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The expected reply head is CommandConstants.LABEL_TYPE_GETTER with length 8, and the final false flag is
        // passed through unchanged to DataSend.
        return DataSend.printerLabelGetterInstructionSend(outputStream,inputStream, CommandConstants.LABEL_TYPE_GETTER,8,
                callback,false);
    }

    /**
     * 获取打印机RFID信息和打印机已打印张数
     * @param os
     * @param is
     * @param callback
     * @return
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream os, InputStream is, Callback callback,
                                                                  String theInstruction) {
        //当需要返回两个数据时，需要用到这个集合
        List<HashMap<String,Object>> rfidParameters = new ArrayList<>();
        // First list entry is the inherited single-block read, with theInstruction passed through
        // as its last argument.
        HashMap<String, Object> printerRfidParameter = getPrinterRfidParameter(os, is, callback, theInstruction);
        rfidParameters.add(printerRfidParameter);

        //获取第二组RFID信息，状态为0时长度值乘以10
        byte[] rfid2Info = DataSend.printerRFID2InfoGetterInstructionSend(os, is, callback, false);
        // Each key is checked with containsKey before it is read, so a parsed map that lacks a key
        // is left as it is.
        HashMap<String, Object> rfid2Parameter = DataCheck.checkPrinterRfidParameter2(rfid2Info);
        if (rfid2Parameter.containsKey("RfidDefaultState")){
            int rfidDefaultState = (int) rfid2Parameter.get("RfidDefaultState");
            // Scaling only applies when the state is 0; any other state, including negative ones,
            // keeps the parsed values unchanged.
            if (rfidDefaultState == 0){
                if (rfid2Parameter.containsKey("RfidAllPaperMetres")){
                    Integer rfidAllPaperMetres = (int) rfid2Parameter.get("RfidAllPaperMetres");
                    // Worked example: a parsed RfidAllPaperMetres of 12 is stored back as 120,
                    // overwriting the original value in the same map.
                    rfid2Parameter.put("RfidAllPaperMetres",rfidAllPaperMetres*10);
                }
                if (rfid2Parameter.containsKey("RfidUsedPaperMetres")){
                    Integer rfidUsedPaperMetres = (int) rfid2Parameter.get("RfidUsedPaperMetres");
                    rfid2Parameter.put("RfidUsedPaperMetres",rfidUsedPaperMetres*10);
                }
            }
        }

        // The list always holds exactly two maps, in fixed order: the first block, then the
        // second.
        rfidParameters.add(rfid2Parameter);
        return rfidParameters;
    }

    @Override
    public int getPrintMode(OutputStream os, InputStream is, Callback callback) {
        // Constant 2, returned with no I/O; this is the only mode that
        // LabelInfoSetter.setPrintMode accepts.
        return 2;
    }
}
