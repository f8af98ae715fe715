package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

/**
 * What rides along in the printer's replies: its error reports and its battery level. The
 * Bluetooth and the Wi-Fi side read them alike, each with its own frame heads.
 */
public class DataProcess {

    /** Printer error codes to pass over while a task runs (D110 ignores 10, no print head). */
    private static volatile byte[] ignoredErrors = new byte[0];

    public static void setIgnoredErrors(byte[] codes) {
        // A copy, so later changes to the caller's array have no effect; null ignores nothing. The
        // volatile field is replaced whole, so a reader sees either the old list or the new one.
        ignoredErrors = codes == null ? new byte[0] : codes.clone();
    }

    /**
     * The code of the first error report (errorHead | 01 | code ...) in the reply that is not
     * ignored; 0 when there is none.
     */
    static int findErrorCode(byte[] reply, byte[] errorHead) {
        // Every report in the reply is checked, so an ignored code in the first one does not hide
        // a later one.
        for (int i = DataCheck.indexOfFrame(reply, errorHead, 0); i >= 0; i = DataCheck.indexOfFrame(reply, errorHead, i + 1)) {
            byte[] payload = DataCheck.payloadAt(reply, i);
            // A zero code or an empty payload counts as no error.
            if (payload.length > 0 && payload[0] != 0 && !isIgnored(payload[0])) {
                return ByteUtil.byte2int(payload[0]);
            }
        }
        return 0;
    }

    private static boolean isIgnored(byte code) {
        for (byte ignored : ignoredErrors) {
            if (ignored == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a battery frame (batteryHead | 01 | level) found in the reply into
     * CommandConstants.heartStatus.
     */
    static void updateElectricity(byte[] reply, byte[] batteryHead) {
        byte[] payload = DataCheck.parseContainHeadData(reply, batteryHead);
        if (payload != null && payload.length > 0) {
            // The level is read as an unsigned byte, 0 to 255. A frame without payload leaves the
            // last value in place.
            CommandConstants.heartStatus.electricity = ByteUtil.byte2int(payload[0]);
        }
    }
}
