package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;

/**
 * RFID maps for when no printer can answer, with the keys the info getters fill.
 */
public class RfidDataUtil {

    /**
     * @param disconnected true: no printer is connected (-1 for the numbers, -2 for the state, as
     *                     WifiPrinterInfoGetter gives); false: the printer has no RFID (-3, as
     *                     PrinterInfoQuery gives)
     */
    public static HashMap<String, Object> getDefaultRfidParam(boolean disconnected) {
        int number = disconnected ? -1 : -3;
        HashMap<String, Object> params = new HashMap<>(7);
        // The strings are empty in both cases; only the numbers tell a lost link from a printer
        // without RFID.
        params.put("RfidUuid", "");
        params.put("RfidBarCode", "");
        params.put("RfidBatchSerialNumber", "");
        params.put("RfidAllPaperMetres", number);
        params.put("RfidUsedPaperMetres", number);
        params.put("RfidConsumablesType", number);
        // Only the state differs from the numbers when disconnected (-2 against -1); without RFID
        // every number is -3.
        params.put("RfidDefaultState", disconnected ? -2 : -3);
        return params;
    }
}
