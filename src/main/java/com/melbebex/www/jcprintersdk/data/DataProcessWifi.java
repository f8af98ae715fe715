package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

/**
 * Error reports (57 46 DB 01 code) and battery frames (57 46 4A 01 level) in the printer's Wi-Fi
 * replies.
 */
public class DataProcessWifi {

    /**
     * Takes a battery frame in the reply into CommandConstants.heartStatus.
     */
    public static void electricityChangeProcess(byte[] reply, Callback callback) {
        DataProcess.updateElectricity(reply, InstructionSetWiFi.getInstance().getPrinterElectricitySuccessHead());
    }

    /**
     * Whether the reply holds a printer error report.
     */
    public static boolean exceptionHanding(byte[] reply) {
        return DataProcess.findErrorCode(reply, InstructionSetWiFi.ISERROR_HEAD) != 0;
    }

    /**
     * The same, and the error goes to the callback (code in the high byte) unless one was reported
     * already: DataCheckWiFi.sAllowReportException is set again once a page got through.
     */
    public static boolean exceptionHandingWithCallback(byte[] reply, PrintCallback callback) {
        int code = DataProcess.findErrorCode(reply, InstructionSetWiFi.ISERROR_HEAD);
        if (code == 0) {
            return false;
        }
        // Only the first error goes to the callback until the flag is set again; later ones still
        // return true.
        if (DataCheckWiFi.sAllowReportException) {
            DataCheckWiFi.sAllowReportException = false;
            // The code goes in the high byte: printer code 10 is reported as 0x0A00, which is
            // 2560.
            callback.onError(code << 8);
        }
        return true;
    }
}
