package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;

/**
 * Wi-Fi requests: the Bluetooth frame with the Wi-Fi head and the phone's IP byte.
 */
public class DataGeneratorWifi {

    /**
     * The request for one piece of printer information; the reply head is 57 46 (0x40+type).
     */
    public static byte[] generateGetPrinterInfoType(int type) {
        return InstructionSetWiFi.getInstance().bytesDataProcessing(DataGenerator.generateGetPrinterInfoType(type));
    }

    /**
     * The number of copies of the job, two bytes big-endian.
     */
    public static byte[] generateSendPrintQuantity(int quantity) {
        // Only the low 16 bits go out, high byte first: 300 becomes 01 2C, and 65536 becomes 00
        // 00.
        return InstructionSetWiFi.getInstance().bytesDataProcessing(
                DataGenerator.generateFrame(CommandConstants.PRINT_QUANTITY, (byte) (quantity >> 8), (byte) quantity));
    }
}
