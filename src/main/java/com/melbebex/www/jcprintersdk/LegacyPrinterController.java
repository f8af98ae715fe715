/*
 * Info setter that narrows what the parent class accepts for firmware updates, label type,
 * positioning calibration and density. Each method checks its inputs before sending anything. The
 * setters return -3 for a value outside their range, and the firmware update reports an abnormal
 * code through its callback instead.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class LegacyPrinterController extends D11PrinterInfoSetter {

    public LegacyPrinterController(int hardwareVersion) {
        super(hardwareVersion);
    }

    @Override
    public void dispatchFirmwareUpdate(String printerModelType, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Clears any cancel left over from a previous upgrade before this one starts.
        mCancelUpgrade = false;
        // A missing firmware file fails with abnormal code 4 and sets the holder back to idle
        // before any command is built.
        if (printerSoftwareFile == null) {
            callback.onUpdateAbnormal(4);
            //设置打印中状态
            UpdateStateHolder.getInstance().setIdle(true);
            return;
        }
        // Preparation instruction built from the printer model type; a null result stops the
        // upgrade before any bytes are sent.
        byte[] preparationInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, printerModelType);
        if (preparationInstruction == null) {
            callback.onUpdateAbnormal(4);
            //设置打印中状态
            UpdateStateHolder.getInstance().setIdle(true);
            return;
        }
        // The handshake receives the check string, both streams, the callback, the file and the
        // prepared instruction, and the upgrade goes on from there.
        performUpdateHandshakeWithCrc(printerUpdateDataCheck, outputStream, inputStream, callback, printerSoftwareFile, preparationInstruction);
    }

    @Override
    public int setLabelType(int labelType, String printerModel, OutputStream outputStream,
                               InputStream inputStream, Callback infoSetterCallback) {
        // Protocol versions below 2 accept only label types 1 and 5; any other type returns -3
        // without sending.
        if (protocolVersion < 2) {
            if (labelType != 1 && labelType != 5) {
                return -3;
            }
        }
        // On protocol 2 and above, any type is sent unchecked.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, infoSetterCallback, true);
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback infoSetterCallback) {
        // Calibration needs software version 3.0 or higher and label type 1 or 5; e.g. version 2.9
        // with type 1, or 3.0 with type 2, returns -3 without sending.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.0) {
            if (labelType == 1 || labelType == 5) {
                return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, infoSetterCallback, false);
            }
            return -3;
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterDensity(String printerModel, int printerDensity, OutputStream outputStream,
                                    InputStream inputStream, Callback infoSetterCallback) {
        // Density must lie in -2..3 inclusive: 4 or -3 returns -3 with nothing sent, while -2 is
        // sent as it is.
        if (printerDensity < -2 || printerDensity > 3) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(printerDensity, outputStream, inputStream, infoSetterCallback, true);
    }
}
