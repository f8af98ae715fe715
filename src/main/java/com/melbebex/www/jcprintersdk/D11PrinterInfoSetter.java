/*
 * Validates settings for one printer model and forwards them to DataSend, returning -3 when a
 * value is out of range or the setting is not supported. It also runs a firmware upgrade on a
 * background thread. setUpdateFirmwareRequest starts UpdateThread, which runs
 * dispatchFirmwareUpdate (version-group check), then validateAndDispatchUpdate, then one of two
 * handshakes, then a send loop. The loop reads the printer's progress frame, sends the next block
 * and repeats until the printer reports the end. The loop shares the static cancel flag and the
 * instance's lastPercent, and on its end paths it sets the FirmwareUpdateManager singleton back to
 * idle.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

/**
 * Holds no streams of its own: each call gets the printer's output and input streams from the
 * caller. Only the firmware upgrade uses shared state.
 */
public class D11PrinterInfoSetter implements PrinterInfoSetter {

    //每个已接收数据块对应的字节数
    private static final int PRINT_DATA_LENGTH = 200;

    //用于判断进度
    public int lastPercent = 0;

    /**
     * Fixed by the constructor and read only by setLabelType, where a value of 2 or more skips
     * every label-type check.
     */
    public int protocolVersion = 0;

    /**
     * Static, so one cancel flag serves every instance and every upgrade thread.
     * cancelUpdateFirmwareRequest sets it, and dispatchFirmwareUpdate resets it to false on the
     * worker thread, so only a cancel made after that reset takes effect. The handshakes read it
     * once, and each send loop reads it once per pass, between blocks.
     */
    public static volatile boolean mCancelUpgrade = false;
    //第一组固件版本
    public static final HashSet<String> firmwareVersionSetOne = new HashSet<>();
    static {
        // Both firmwareVersion and printerSoftwareAddVersion are matched against these sets by
        // exact string equality, so "3.28" and "3.280" count as different versions.
        firmwareVersionSetOne.add("3.28");
        firmwareVersionSetOne.add("3.29");
    }
    //第二组固件版本
    public static final HashSet<String> firmwareVersionSetTwo = new HashSet<>();
    static {
        // A version pair must fall wholly in this set, or wholly in the first one, to pass the
        // group check in dispatchFirmwareUpdate.
        firmwareVersionSetTwo.add("3.62");
        firmwareVersionSetTwo.add("3.63");
        firmwareVersionSetTwo.add("3.64");
    }

    public D11PrinterInfoSetter(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * A value outside the range returns -3 before any I/O. For example, 0 or 5 never reaches the
     * streams, while 2 returns whatever DataSend reports.
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        //valid values are 1 to 4
        if (time > 4) return -3;

        if (time < 1) return -3;

        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, true);
    }

    /**
     * Not supported on this model: all arguments are ignored and -3 is returned with no I/O.
     */
    @Override
    public int setVolumeLevel(int grade, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    /**
     * No range check here; the level goes straight to DataSend, and no callback is involved.
     */
    @Override
    public int setBluetoothVoice(int volumeLevel, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(volumeLevel, outputStream, inputStream);
    }

    /**
     * Like setBluetoothVoice, it forwards the level unchecked and returns DataSend's result.
     */
    @Override
    public int setDeviceVoice(int volumeLevel, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setDeviceVoiceSend(volumeLevel, outputStream, inputStream);
    }

    /**
     * Not supported: -3 with no I/O.
     */
    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    /**
     * Accepts 1 to 3. For example, 0 or 4 returns -3 without writing to the printer.
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (speed > 3 || speed < 1) return -3;
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, true);
    }

    /**
     * The upper bound is 3 for all firmware, but the lower bound depends on softwareVersion parsed
     * as a double. From 3.0 upward the range is -2 to 3; below it, 1 to 3. For example, "2.5" with
     * density 0 returns -3, while "3.1" with density 0 is sent. A null version throws
     * NullPointerException and a non-numeric one throws NumberFormatException, once density is 3
     * or less.
     */
    @Override
    public int setPrinterDensity(String softwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (density > 3) {
            return -3;
        } else {
            if (Double.parseDouble(softwareVersion) >= 3) {
                if (density < -2) {
                    return -3;
                }
            } else {
                if (density < 1) {
                    return -3;
                }
            }
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }

    /**
     * Mode 1 is reported as set (0) without sending anything to the printer; any other mode
     * returns -3.
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream,Callback callback) {
        if (printMode == 1) {
            return 0;
        }
        return -3;
    }

    /**
     * Not supported: -3 with no I/O.
     */
    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    /**
     * The softwareVersion argument is not read. The checks below use the static
     * JCPrinter.printerInfo instead, so it must already hold the connected printer's versions.
     * Each branch that returns sets the FirmwareUpdateManager idle flag to true before returning.
     */
    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Protocol version 2 or later skips every label-type check and sends the value as given.
        if (protocolVersion >= 2) {
            int printerLabelSetterInstructionSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
            // Idle is set after the send, so the returned value is DataSend's result for the
            // write.
            FirmwareUpdateManager.getInstance().setIdle(true);
            return printerLabelSetterInstructionSend;
        }
        // only label types 1 and 5 are accepted
        if (labelType != 1 && labelType != 5) {
            return -3;
        } else if (labelType == 5){
            // label type 5 needs hardware 2.0 and software 1.1 or later
            if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.0) {
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                        int printerLabelSetterInstructionSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                        FirmwareUpdateManager.getInstance().setIdle(true);
                        return printerLabelSetterInstructionSend;
                    }
                } else {
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2) {
                        if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                            int printerLabelSetterInstructionSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                            FirmwareUpdateManager.getInstance().setIdle(true);
                            return printerLabelSetterInstructionSend;
                        }
                    }
                }
            }
            FirmwareUpdateManager.getInstance().setIdle(true);
            return -3;
        } else {
            // below hardware 2.0 nothing is sent for label type 1
            if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
                FirmwareUpdateManager.getInstance().setIdle(true);
                return 0;
            } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                int printerLabelSetterInstructionSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                FirmwareUpdateManager.getInstance().setIdle(true);
                return printerLabelSetterInstructionSend;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    /**
     * This reads the numeric software-version getter, not a parsed string as setLabelType does.
     * For example, 3.9 returns -3 for any label type, while 4.0 with type 5 is sent.
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {

        // 软件版本低于4.0时不支持定位校准
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.0) {
            return -3;
        }
        // only label types 1 and 5 are accepted
        if (labelType != 1 && labelType != 5) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    /**
     * No validation; the reset is sent as is. Its last argument is false, as in
     * setPositioningCalibration, while the other setters pass true.
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream,inputStream,callback,false);
    }


    /**
     * Starts the firmware upgrade on a separate thread.
     *
     * @param firmwareVersion
     * @param printerSoftwareVersion
     * @param printerSoftwareAddVersion
     * @param printerSoftwareFile          firmware file content
     * @param printerUpdateDataCheck       expected CRC value of the firmware file
     * @param outputStream                 printer output
     * @param inputStream                  printer input
     * @param callback                     return interface pack
     */
    @Override
    public void setUpdateFirmwareRequest(String firmwareVersion, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Cleared so that a new run reports its progress afresh. A first reading of exactly 0%
        // matches this value and is therefore not reported.
        lastPercent = 0;
        // Returns at once; results arrive only through the callback on the worker thread. Each
        // call starts another thread that shares this instance's lastPercent and the static cancel
        // flag.
        new UpdateThread(firmwareVersion, printerSoftwareVersion, printerSoftwareAddVersion, printerSoftwareFile, printerUpdateDataCheck, outputStream, inputStream, callback).start();
    }

    /**
     * Only raises the flag; the running loop sees it at its next check and then sets idle without
     * calling any callback.
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        mCancelUpgrade = true;
    }

    /**
     * No-op: main control panel upgrade is not supported here, so there is nothing to cancel.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {
    }

    /**
     * Rejects the request at once on the caller's thread with code 2; there is no I/O and the idle
     * flag is not changed.
     */
    @Override
    public void setMainControlPanelUpgrade(String firmwareVersion, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        callback.onUpdateAbnormal(2);
    }




    /**
     * Inner, non-static class, so run() calls the enclosing instance's upgrade methods and shares
     * its lastPercent.
     */
    public class UpdateThread extends Thread {
        /**
         * Captured at construction and passed through unchanged. The firmware array is held by
         * reference, so later changes the caller makes to it are seen by the worker.
         */
        public final String firmwareVersion;
        public final String printerSoftwareVersion;
        public final String printerSoftwareAddVersion;
        public final byte[] printerSoftwareFile;
        public final String printerUpdateDataCheck;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateThread(String firmwareVersion, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.firmwareVersion = firmwareVersion;
            this.printerSoftwareVersion = printerSoftwareVersion;
            this.printerSoftwareAddVersion = printerSoftwareAddVersion;
            this.printerSoftwareFile = printerSoftwareFile;
            this.printerUpdateDataCheck = printerUpdateDataCheck;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Thread.run does nothing here, since the thread was built without a Runnable; the
            // work is the call below.
            super.run();
            dispatchFirmwareUpdate(firmwareVersion, printerSoftwareVersion, printerSoftwareAddVersion, printerSoftwareFile, printerUpdateDataCheck, outputStream, inputStream, callback);
        }
    }
    /**
     * 检查固件版本组后开始升级，版本组不匹配时报错。
     */
    public void dispatchFirmwareUpdate(String firmwareVersion, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Must run before any cancel check, or a flag left set by an earlier cancel would stop
        // this upgrade at once.
        mCancelUpgrade = false;
        // The firmware version and the added version must both fall in the same version group. If only
        // one of them is in a group, the upgrade is refused with code 2. If neither is in a group,
        // the upgrade proceeds as usual.
        if (firmwareVersionSetOne.contains(printerSoftwareAddVersion) && firmwareVersionSetOne.contains(firmwareVersion)){
            validateAndDispatchUpdate(firmwareVersion, printerSoftwareVersion, printerSoftwareAddVersion, printerSoftwareFile, printerUpdateDataCheck, outputStream, inputStream, callback);
        } else if (firmwareVersionSetTwo.contains(printerSoftwareAddVersion) && firmwareVersionSetTwo.contains(firmwareVersion)) {
            validateAndDispatchUpdate(firmwareVersion, printerSoftwareVersion, printerSoftwareAddVersion, printerSoftwareFile, printerUpdateDataCheck, outputStream, inputStream, callback);
            return;
        } else if (firmwareVersionSetOne.contains(printerSoftwareAddVersion) || firmwareVersionSetTwo.contains(printerSoftwareAddVersion) || firmwareVersionSetOne.contains(firmwareVersion) || firmwareVersionSetTwo.contains(firmwareVersion)) {
            // The idle flag is reset before the callback, so a listener that starts a new upgrade
            // from the callback finds the manager idle.
            FirmwareUpdateManager.getInstance().setIdle(true);
            callback.onUpdateAbnormal(2);
        } else {
            validateAndDispatchUpdate(firmwareVersion, printerSoftwareVersion, printerSoftwareAddVersion, printerSoftwareFile, printerUpdateDataCheck, outputStream, inputStream, callback);
        }
    }
    /**
     * 更新固件命令处理
     */
    public void validateAndDispatchUpdate(String firmwareVersion, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] printerSoftwareFile, String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Checks run in order: missing file, then missing upgrade instruction, then, for software
        // 2 or later, a missing CRC string. Each failure reports code 4 and sets idle before any
        // I/O.
        if (printerSoftwareFile == null) {
            callback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        // The upgrade instruction is built from firmwareVersion alone; it becomes the first frame
        // sent by the handshake.
        byte[] bytes = DataGenerator.generateUpdateFirmwareInstruction(false, firmwareVersion);
        if (bytes == null) {
            callback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        // A non-numeric printerSoftwareVersion throws NumberFormatException, which this method
        // does not catch. From 2.0 the CRC path is taken; below it, printerUpdateDataCheck is not
        // used.
        if (Double.parseDouble(printerSoftwareVersion) >= 2) {
            if (printerUpdateDataCheck != null && !printerUpdateDataCheck.isEmpty()) {
                performUpdateHandshakeWithCrc(printerUpdateDataCheck, outputStream, inputStream, callback, printerSoftwareFile, bytes);
            } else {
                callback.onUpdateAbnormal(4);
                FirmwareUpdateManager.getInstance().setIdle(true);
            }
        } else {
            performUpdateHandshake(outputStream, inputStream, callback, printerSoftwareFile, bytes);
        }
    }
    /**
     * 该方法主要用于将固件写入打印机。
     */
    public final void sendFirmwareData(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] printerSoftwareFile, byte[] instructionSend) {
        // set a variable for the length of file to be sent
        final int printerUpdateFileLength = printerSoftwareFile.length;
        boolean isIn = false;
        // start upgrading firmware data, sending all firmware content
        try {
            // clear inputStream interface data
            DataSend.clearStream(inputStream, instructionSend);
            // Waits up to 100 polls of 50 ms, about five seconds, for any byte. An interrupt is
            // printed and the wait goes on, since sleep clears the interrupt status when it
            // throws.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    isIn = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isIn) {
                // The byte count from read is not checked. A short read leaves the buffer's later
                // bytes from the previous frame, and the fixed-offset checks in
                // parseUpgradeResponse then decide whether the frame is valid.
                inputStream.read(instructionSend);
                int state = 0;
                // Label target for continue: in a do-while, continue UPDATE jumps to the
                // condition, so state 1 or 4 ends the loop, while state 0 runs another pass on the
                // freshly read reply.
                UPDATE:
                do {
                    // Checked once per pass, so a cancel takes effect between blocks. State 2 only
                    // resets idle and calls no callback.
                    if (mCancelUpgrade) {
                        state = 2;
                        break;
                    }
                    int progressResult = parseUpgradeResponse(instructionSend, printerUpdateFileLength, callback);
                    // more data remains to be sent
                    // 还有数据需要发送
                    if (progressResult == 0) {
                        // Mode 0 builds a data frame for the position the printer just reported;
                        // mode 1 below builds the closing frame. The List<Byte> is unboxed into an
                        // array for the write.
                        List<Byte> byteList = DataGenerator.generateSendInstructionWithBbc(instructionSend, 0, printerSoftwareFile, printerUpdateFileLength);
                        byte[] instructionByte = new byte[byteList.size()];
                        for (int i = 0, size = instructionByte.length; i < size; i++) {
                            instructionByte[i] = byteList.get(i);
                        }
                        DataSend.clearStream(inputStream, instructionSend);
                        outputStream.write(instructionByte);
                        boolean isInOne = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                isInOne = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // With no reply in about five seconds, control leaves this branch and
                        // reaches the state = 3 failure below.
                        if (isInOne) {
                            inputStream.read(instructionSend);
                            continue UPDATE;
                        }
                    } else if (progressResult == 1) {
                        // if all data has been sent, notify firmware end.
                        // 如果所有数据都已发送，则通知固件端。
                        List<Byte> byteList = DataGenerator.generateSendInstructionWithBbc(instructionSend, 1, printerSoftwareFile, printerUpdateFileLength);
                        byte[] instructionByte = new byte[byteList.size()];
                        for (int i = 0, size = instructionByte.length; i < size; i++) {
                            instructionByte[i] = byteList.get(i);
                        }
                        DataSend.clearStream(inputStream, instructionSend);
                        outputStream.write(instructionByte);
                        boolean isInOne = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                isInOne = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A success frame sets state 1 and a failure frame sets state 4. Any other
                        // reply loops again without changing the state, and that reply is parsed
                        // in the next pass.
                        if (isInOne) {
                            inputStream.read(instructionSend);
                            if (DataCheck.isContainData(instructionSend, CommandConstants.UPDATE_SUCCESS_RESPONSE)) {
                                state = 1;
                                continue UPDATE;
                            } else if (DataCheck.isContainData(instructionSend, CommandConstants.UPDATE_FAILURE_RESPONSE)) {
                                state = 4;
                                continue UPDATE;
                            }
                            continue UPDATE;
                        }
                    }
                    // invalid answer or no answer in time: upgrade failed
                    // 升级失败
                    state = 3;
                } while (state != 1 && state != 3 && state != 4);
                // State 1 reports success. State 2 (cancel) is silent. States 3 and 4 both report
                // code 6, so this path does not tell a printer-reported failure apart from a
                // timeout.
                if (state == 1) {
                    callback.onUpgradeSuccess();
                    FirmwareUpdateManager.getInstance().setIdle(true);
                } else if (state == 2) {
                    FirmwareUpdateManager.getInstance().setIdle(true);
                } else {
                    callback.onUpdateAbnormal(6);
                    FirmwareUpdateManager.getInstance().setIdle(true);
                }
            } else {
                // No first reply within about five seconds after the handshake.
                callback.onUpdateAbnormal(6);
                FirmwareUpdateManager.getInstance().setIdle(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        }
    }
    /**
     * 发送升级指令，根据打印机的应答决定是否开始升级。
     */
    public final void performUpdateHandshake(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] printerSoftwareFile, byte[] updateInstruction) {
        if (mCancelUpgrade) {
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        // send the upgrade instruction and check the printer's answer
        byte[] instructionData = DataSend.updateDeviceSoftwareVersionInstructionSend(updateInstruction, outputStream, inputStream);
        byte[] bytes = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);
        // isContainData is a containment test, so the expected pattern may sit anywhere in the
        // reply rather than at its start.
        if (DataCheck.isContainData(instructionData, bytes)) {
            //start upgrading data
            //开始升级数据
            sendFirmwareData(outputStream, inputStream, callback, printerSoftwareFile, instructionData);
            return;
        }
        bytes = DataGenerator.generateUpdateFirmwareInstructionCheck(1, false);
        if (DataCheck.isContainData(instructionData, bytes)) {
            callback.onUpdateAbnormal(5);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        callback.onUpdateAbnormal(6);
        FirmwareUpdateManager.getInstance().setIdle(true);
    }

    /**
     * Same handshake as performUpdateHandshake, but on acceptance it marks the manager busy and
     * hands over to the CRC transfer. The caller's CRC string is passed through unchanged.
     */
    public void performUpdateHandshakeWithCrc(String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] printerSoftwareFile, byte[] updateInstruction) {
        if (mCancelUpgrade) {
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        // send the upgrade instruction and check the printer's answer
        byte[] instructionData = DataSend.updateDeviceSoftwareVersionInstructionSend(updateInstruction, outputStream, inputStream);
        byte[] bytes = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);
        if (DataCheck.isContainData(instructionData, bytes)) {
            //start upgrading data
            //开始升级数据
            FirmwareUpdateManager.getInstance().setIdle(false);
            sendFirmwareDataWithCrc(printerUpdateDataCheck, outputStream, inputStream, callback, printerSoftwareFile, instructionData);
            return;
        }
        bytes = DataGenerator.generateUpdateFirmwareInstructionCheck(1, false);
        if (DataCheck.isContainData(instructionData, bytes)) {
            callback.onUpdateAbnormal(5);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        callback.onUpdateAbnormal(6);
        FirmwareUpdateManager.getInstance().setIdle(true);
    }
    /**
     * 解析打印机的升级应答并报告进度
     *
     * @return 0 继续发送数据，1 所有数据已发送，-1 应答无效
     */
    public final int parseUpgradeResponse(byte[] instructionSend, int printFiledataSize, UpDateDeviceSoftWareCallback callback) {
        if (instructionSend[0] == 85
                && instructionSend[1] == 85
                && instructionSend[2] == CommandConstants.FIRMWARE_PROGRESS
                && instructionSend[8] == -86
                && instructionSend[9] == -86
                && instructionSend[7] == (instructionSend[2] ^ instructionSend[3] ^ instructionSend[4]
                ^ instructionSend[5] ^ instructionSend[6])) {
            // the printer reports how much of the file it has received
            // 打印机返回已收到的文件大小值
            int processingLength = (ByteUtil.byte2int(instructionSend[3]) * 256 + ByteUtil.byte2int(instructionSend[4])) * PRINT_DATA_LENGTH;

            // The received length is capped at the file size so the percentage never passes 100.
            // The cast truncates, so 999 of 1,000 bytes reports 99. An empty file gives 0/0.0 =
            // NaN, which casts to 0, and 0 < 0 is false, so 1 is returned.
            double fraction = Math.min(processingLength, printFiledataSize) / (double) printFiledataSize;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(fraction);
            int percent;
            percent = (int) (fraction * 100);
            // Only a change in whole percent is reported, so repeated frames at the same position
            // cause no extra callbacks.
            if (lastPercent != percent) {
                lastPercent = percent;
                callback.onUpgradeProgress(String.valueOf(percent));
            }
            // A count of 20 blocks against a 4,000-byte file gives exactly 4,000, which is not
            // less than the size, so 1 (all sent) is returned.
            if (processingLength < printFiledataSize) {
                // The processingLength is smaller than the size of the file to be sent,
                // so the data is sent continuously.
                // 处理长度小于要发送的文件的大小，因此数据被连续发送。
                return 0;
            } else {
                // The whole file has been sent.
                // 文件已全部发送。
                return 1;
            }
        } else {
            return -1;
        }
    }



    /**
     * Same progress decoding as parseUpgradeResponse, but the check is four bytes. Bytes 7 to 10
     * must equal the bytes generated from bytes 2 to 6, and the trailer moves to bytes 11 and 12,
     * so the buffer needs at least 13 bytes. Bytes 2 to 6 are copied before the header is tested.
     */
    public int parseCrcResponse(byte[] instructionSend, int printFiledataSize, UpDateDeviceSoftWareCallback callback) {
        byte[] needCheckData = new byte[5];
        needCheckData[0] = instructionSend[2];
        needCheckData[1] = instructionSend[3];
        needCheckData[2] = instructionSend[4];
        needCheckData[3] = instructionSend[5];
        needCheckData[4] = instructionSend[6];
        byte[] crcBytes = DataGenerator.generateCyclicRedundancyCheckInstruction(needCheckData);
        if (instructionSend[0] == 85
                && instructionSend[1] == 85
                && instructionSend[2] == CommandConstants.FIRMWARE_PROGRESS
                && instructionSend[11] == -86
                && instructionSend[12] == -86
                && instructionSend[7] == crcBytes[0]
                && instructionSend[8] == crcBytes[1]
                && instructionSend[9] == crcBytes[2]
                && instructionSend[10] == crcBytes[3]) {
            //已经收到了收到的文件大小值
            int processingLength = (ByteUtil.byte2int(instructionSend[3]) * 256 + ByteUtil.byte2int(instructionSend[4])) * PRINT_DATA_LENGTH;
            // Same capping and truncation as parseUpgradeResponse. For example, 3,000 of 4,000
            // bytes reports 75, and only when that differs from lastPercent.
            double fraction = Math.min(processingLength, printFiledataSize) / (double) printFiledataSize;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(fraction);
            int percent = (int) (fraction * 100);
            if (lastPercent != percent) {
                lastPercent = percent;
                callback.onUpgradeProgress(String.valueOf(percent));
            }
            if (processingLength < printFiledataSize) {
                //处理长度小于要发送的文件的大小，因此数据被连续发送。
                SdkLogger.log("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:0");
                return 0;
            } else {
                //文件已全部发送。
                SdkLogger.log("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:1");
                return 1;
            }
        } else {
            SdkLogger.log("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1");
            return -1;
        }
    }

    /**
     * First the caller's CRC string is compared, ignoring case, with one computed over the whole
     * file. A mismatch reports code 4 before any I/O. Then the printer must send a CRC request,
     * which is answered with the caller's CRC, before the block loop starts. Unlike the plain
     * path, a printer-reported failure here ends with code 4 rather than 6.
     */
    public void sendFirmwareDataWithCrc(String printerUpdateDataCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] printerSoftwareFile, byte[] instructionSend) {
        final int printerUpdateFileLength = printerSoftwareFile.length;
        String crc = DataGenerator.generateCyclicRedundancyCheckValue(printerSoftwareFile);
        // validateAndDispatchUpdate only comes here with a non-empty string; a direct call with
        // null would throw here.
        if (!printerUpdateDataCheck.equalsIgnoreCase(crc)) {
            callback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        boolean isIn = false;
        // start upgrading data
        try {
            // clear intputStream interface data
            DataSend.clearStream(inputStream, instructionSend);
            for (int i = 0; i < 100; i++) {
                // Waits for a whole frame of FIRMWARE_FRAME_LENGTH bytes rather than for any byte,
                // up to 100 polls of 50 ms, about five seconds.
                if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                    isIn = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isIn) {
                inputStream.read(instructionSend);

                SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(instructionSend));
                byte[] crcCheckByteNormal = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.CRC_CHECK_REQUEST);
                // The first frame must contain the CRC request; anything else falls to the code 6
                // branch further down.
                if (DataCheck.isContainData(instructionSend, crcCheckByteNormal)) {
                    DataSend.clearStream(inputStream, instructionSend);
                    byte[] crcCheckByte = DataGenerator.generateCyclicRedundancyCheckSendInstruction(printerUpdateDataCheck);
                    DataSend.clearStream(inputStream, instructionSend);
                    // Sends the caller's CRC string, already checked against the file above, then
                    // waits for the first progress frame.
                    outputStream.write(crcCheckByte);
                    SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crcCheckByte));
                    boolean isInOne = false;
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                            isInOne = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isInOne) {
                        inputStream.read(instructionSend);

                        SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(instructionSend));
                        int state = 0;
                        UPDATE:
                        do {
                            // As in the plain loop, a cancel is seen only between blocks and ends
                            // with idle set and no callback.
                            if (mCancelUpgrade) {
                                state = 2;
                                break;
                            }
                            // A reply that fails the frame checks returns -1 and falls through to
                            // state 3.
                            int progressResult = parseCrcResponse(instructionSend, printerUpdateFileLength, callback);
                            if (progressResult == 0) {
                                // Mode 0 builds the next data block from the printer's reported
                                // position; mode 1 below builds the closing frame.
                                List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(instructionSend, 0, printerSoftwareFile, printerUpdateFileLength);
                                byte[] instructionByte = new byte[byteList.size()];
                                for (int i = 0, size = instructionByte.length; i < size; i++) {
                                    instructionByte[i] = byteList.get(i);
                                }
                                DataSend.clearStream(inputStream, instructionSend);
                                outputStream.write(instructionByte);

                                SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(instructionByte));
                                boolean isInTwo = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        isInTwo = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // With no full frame in about five seconds, control falls to the
                                // state = 3 failure below.
                                if (isInTwo) {
                                    inputStream.read(instructionSend);

                                    SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(instructionSend));
                                    continue UPDATE;
                                }
                            } else if (progressResult == 1) {
                                // if all data has been sent, notify firmware end.
                                List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(instructionSend, 1, printerSoftwareFile, printerUpdateFileLength);
                                byte[] instructionByte = new byte[byteList.size()];
                                for (int i = 0, size = instructionByte.length; i < size; i++) {
                                    instructionByte[i] = byteList.get(i);
                                }
                                DataSend.clearStream(inputStream, instructionSend);
                                outputStream.write(instructionByte);

                                SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(instructionByte));
                                boolean isInTwo = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        isInTwo = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isInTwo) {
                                    inputStream.read(instructionSend);

                                    SdkLogger.log("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(instructionSend));

                                    byte[] crcCheckByteEnd0 = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.CRC_UPDATE_SUCCESS);
                                    // On the success frame, an acknowledgement is written and the
                                    // loop ends at once; no reply to the acknowledgement is
                                    // awaited.
                                    if (DataCheck.isContainData(instructionSend, crcCheckByteEnd0)) {
                                        DataSend.clearStream(inputStream, instructionSend);
                                        crcCheckByte = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.CRC_UPDATE_ACK);
                                        outputStream.write(crcCheckByte);
                                        state = 1;
                                        continue UPDATE;
                                    }
                                    byte[] crcCheckByteEnd1 = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.CRC_UPDATE_FAILURE);
                                    // A failure frame sets state 4, which is reported as code 4.
                                    // Any other reply loops again and is parsed in the next pass.
                                    if (DataCheck.isContainData(instructionSend, crcCheckByteEnd1)) {
                                        state = 4;
                                        continue UPDATE;
                                    }
                                    continue UPDATE;
                                }

                            }
                            // invalid answer or no answer in time: upgrade failed
                            state = 3;
                        } while (state != 1 && state != 3 && state != 4);
                        // State 1 reports success, state 2 is silent, state 3 (bad or missing
                        // reply) reports code 6, and state 4 (printer-reported failure) reports
                        // code 4.
                        if (state == 1) {
                            callback.onUpgradeSuccess();
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        } else if (state == 2) {
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        } else if (state == 3) {
                            callback.onUpdateAbnormal(6);
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        } else {
                            callback.onUpdateAbnormal(4);
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        }
                    } else {
                        callback.onUpdateAbnormal(6);
                        FirmwareUpdateManager.getInstance().setIdle(true);
                    }
                } else {
                    // The first frame arrived but did not contain the CRC request.
                    callback.onUpdateAbnormal(6);
                    FirmwareUpdateManager.getInstance().setIdle(true);
                }
            } else {
                // No full frame arrived within about five seconds after the handshake.
                callback.onUpdateAbnormal(6);
                FirmwareUpdateManager.getInstance().setIdle(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        }
    }


    /**
     * Returns the first index where pattern occurs in data, or -1 if either array is null or
     * empty. For example, searching {1,2,3,2,3} for {2,3} returns 1.
     */
    public int indexOfBytes(byte[] data, byte[] pattern) {
        return DataResloveUtil.getByteIndexOf(data, pattern);
    }

}
