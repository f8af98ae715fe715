/*
 * Checks requested printer settings against the capability strings and ranges in a ConfigBean and
 * sends the accepted ones through DataSend. Most checked setters return -1 when that data is
 * missing and -3 when the value is unsupported. A firmware upgrade starts on a worker thread and
 * runs runFirmwareUpdate, then sendUpdateInstruction for the handshake, then transferFirmware.
 * transferFirmware exchanges the image CRC and then sends blocks in a loop steered by
 * handleProgressResponse. The static cancel flag and the lastProgress field are shared between the
 * caller's thread and that worker. The upgrade paths report through the callback and mark
 * UpdateStateHolder finished.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 打印机设置及固件升级功能
 */

public class FirmwarePrinterInfoSetter implements PrinterInfoSetter {
    /**
     * Static, so one cancel request stops every instance's running upgrade;
     * setUpdateFirmwareRequest clears it before each upgrade's thread starts.
     */
    public static volatile boolean cancel;
    /**
     * Last whole percentage passed to onUpgradeProgress; handleProgressResponse reports only when
     * the new value differs, so repeated frames for the same block stay silent.
     */
    public int lastProgress;
    /**
     * Capability data set through setConfig; while it is null, most setters that read it return -1
     * without writing to the stream.
     */
    public ConfigBean config;

    /**
     * Leaves config null, so setConfig has to run before the checked setters can send anything.
     */
    public FirmwarePrinterInfoSetter() {

    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Checked before the handshake and at the top of each pass of the block loop; a pass
        // already waiting on a reply finishes that wait (up to about 5 s) before it sees the flag.
        cancel = true;
    }


    @Override
    public int setBluetoothDistributionNetwork(String name, String pwd, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (config == null || TextUtils.isEmpty(config.styleSupport)) {
            return -1;
        }
        // The third character of styleSupport flags network setup; '0' means unsupported, so
        // nothing is sent.
        if (config.styleSupport.charAt(2) == '0') {
            return -3;
        }
        // The DataSend call returns a boolean, mapped here to 0 on success and -1 otherwise.
        if (DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, name, pwd)) {
            return 0;
        }
        return -1;
    }

    @Override
    public int setLabelMaterial(int type, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns -3 for every input and sends nothing.
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (config == null || TextUtils.isEmpty(config.lableType)) {
            return -1;
        }
        try {
            // labelType is a 1-based index into lableType; values past its length are rejected
            // here.
            if (labelType > config.lableType.length()) {
                return -3;
            }
            // For labelType 3 this reads charAt(2). A labelType of 0 or below throws here, and the
            // catch turns that into -3.
            char c = config.lableType.charAt(labelType - 1);
            if (c == '0') {
                return -3;
            }
        } catch (Exception exception) {
            return -3;
        }

        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Sent without any config check; value goes to the printer as given.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(value, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String deviceVersionCode, int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensitySetterInstructionSend(value, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (config == null || config.supportAutoClose == null) {
            return -1;
        }
        int[] autoCloseRange = config.supportAutoClose;
        // supportAutoClose[0] is the upper bound and [1] the lower, and a zero upper bound marks
        // the feature unsupported. With {4, 1}, time 5 and time 0 give -3, and time 2 is sent.
        if (autoCloseRange[0] == 0 || time > autoCloseRange[0] || time < autoCloseRange[1]) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (config == null || config.speed == null) {
            return -1;
        }
        int[] speedConfig = config.speed;
        // speed[0] is the largest allowed value and speed[1] the smallest; both ends are
        // inclusive.
        if (value > speedConfig[0] || value < speedConfig[1]) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(value, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (config == null || TextUtils.isEmpty(config.language)) {
            return -1;
        }
        try {
            // Same 1-based lookup as setLabelType: language 2 reads charAt(1), and an out-of-range
            // or '0' entry returns -3.
            if (language > config.language.length()) {
                return -3;
            }
            char c = config.language.charAt(language - 1);
            if (c == '0') {
                return -3;
            }
        } catch (Exception exception) {
            return -3;
        }
        return DataSend.printerLanguageSetterInstructionSend(language, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (config == null || TextUtils.isEmpty(config.printerModel)) {
            return -1;
        }
        // The first two characters of printerModel are read as digits. The mode is sent only when
        // both are 1; any other pair returns 0 without sending.
        int with = config.printerModel.charAt(0) - '0';
        int height = config.printerModel.charAt(1) - '0';
        if (with == 1 && height == 1) {
            return DataSend.setPrintMode(printMode, outputStream, inputStream, callback);
        }
        return 0;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
         // No config check; antiLevel is passed straight through.
         return DataSend.printerAntiSetterSend(antiLevel, outputStream, inputStream, callback);
    }


    @Override
    public int setBluetoothVoice(int bVolume, OutputStream outputStream, InputStream inputStream) {
        if (config == null || TextUtils.isEmpty(config.voiceSupport)) {
            return -1;
        }
        // Both voice setters gate on the first character of voiceSupport, so one flag enables or
        // blocks both.
        int supported = config.voiceSupport.charAt(0) - '0';
        if (supported == 0) {
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(bVolume, outputStream, inputStream);
    }

    @Override
    public int setDeviceVoice(int diffVolume, OutputStream outputStream, InputStream inputStream) {
        if (config == null || TextUtils.isEmpty(config.voiceSupport)) {
            return -1;
        }
        int supported = config.voiceSupport.charAt(0) - '0';
        if (supported == 0) {
            return -3;
        }
        return DataSend.setDeviceVoiceSend(diffVolume, outputStream, inputStream);
    }

    @Override
    public void setUpdateFirmwareRequest(String firmwareVersion, String fileName, String crcVersion, byte[] bytes, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reset before the thread starts, so a prior run's percentage cannot suppress the first
        // report and an earlier cancel cannot stop this run. The method returns at once, and
        // results arrive on the worker thread through the callback.
        lastProgress = 0;
        cancel = false;
        Thread thread = new FirmwareUpdateThread(firmwareVersion, fileName, crcVersion, bytes, crc, outputStream, inputStream, callback);
        thread.start();
    }

    @Override
    public void setMainControlPanelUpgrade(String firmwareVersion, String fileName, String crcVersion, byte[] bytes, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reports abnormal code 2 on the caller's thread and touches neither stream.
        callback.onUpdateAbnormal(2);
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    @Override
    public int setVolumeLevel(int volume, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns 0 without writing to the printer.
        return 0;
    }

    /**
     * An inner class rather than a static one, so the upgrade runs against the enclosing
     * instance's lastProgress and the shared cancel flag.
     */
    public class FirmwareUpdateThread extends Thread {
        public final String firmwareVersion, fileName, crc, crcVersion;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public byte[] bytes;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpdateThread(String firmwareVersion, String fileName, String crcVersion, byte[] bytes, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.firmwareVersion = firmwareVersion;
            this.fileName = fileName;
            this.crc = crc;
            this.bytes = bytes;
            this.crcVersion = crcVersion;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was passed to the Thread
            // constructor.
            super.run();
            runFirmwareUpdate(firmwareVersion, fileName, crcVersion, bytes, crc, outputStream, inputStream, callback);
        }
    }

    /**
     * 数据接收依赖于循环读取流，最好使用线程处理升级
     */
    public final void runFirmwareUpdate(String firmwareVersion, String fileName, String crcVersion, byte[] bytes, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // A missing image ends with code 4 before any instruction is written.
        if (bytes == null) {
            UpdateStateHolder.getInstance().setFinished(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        // The start instruction is built from firmwareVersion; if none can be built, the run ends
        // with code 4.
        byte[] instruction = DataGenerator.generateUpdateFirmwareInstruction(false, firmwareVersion);
        if (instruction == null) {
            UpdateStateHolder.getInstance().setFinished(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        // crc is passed on as the expected CRC; the crcVersion argument is not used past this
        // point.
        sendUpdateInstruction(crc, outputStream, inputStream, callback, bytes, instruction);
    }

    public final void sendUpdateInstruction(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] bytes, byte[] instruction) {
        if (cancel) {
            UpdateStateHolder.getInstance().setFinished(true);
            return;
        }
        // One request and reply: check code 0 moves on to the transfer, check code 1 or the
        // refused response gives code 5, and any other reply, or none, gives code 6.
        byte[] temp = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, outputStream, inputStream);
        if (DataCheck.isContainData(temp, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmware(crc, outputStream, inputStream, callback, bytes);
        } else if (DataCheck.isContainData(temp, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            UpdateStateHolder.getInstance().setFinished(true);
            callback.onUpdateAbnormal(5);
        } else
             if (DataCheck.isContainData(temp, CommandConstants.UPDATE_REFUSED_RESPONSE)) {
            UpdateStateHolder.getInstance().setFinished(true);
            callback.onUpdateAbnormal(5);
        } else {
            LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
            UpdateStateHolder.getInstance().setFinished(true);
            callback.onUpdateAbnormal(6);
        }
    }

    public final void transferFirmware(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] bytes) {
        int updateSize = bytes.length;
        // The local CRC of the image must match crc, ignoring case. On a mismatch the run ends
        // with code 4 before any firmware byte is written.
        String bytesCrc = DataGenerator.generateCyclicRedundancyCheckValue(bytes);
        if (!crc.equalsIgnoreCase(bytesCrc)) {
            LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
            callback.onUpdateAbnormal(4);
            UpdateStateHolder.getInstance().setFinished(true);
            return;
        }
        try {
            // Each wait polls up to 100 times with a 50 ms sleep, so each reply gets about 5 s.
            int length = 0, timeOut = 100;
            boolean temp = false;
            byte[] data = new byte[20];
            for (int i = 0; i < timeOut; i++) {
                // Waits until at least one full frame's worth of bytes is buffered rather than
                // reading partial input.
                if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                    temp = true;
                    length = inputStream.available();
                    break;
                } else {
                    try {
                        // An interrupt is only printed; polling carries on, so it neither cancels
                        // nor shortens the wait.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (temp) {
                if (length > 0) {
                    // The buffer is sized to everything available, so it may hold more than one
                    // frame.
                    data = new byte[length];
                }
                inputStream.read(data);
                DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(data));
                // The printer first asks for the image CRC; stale input is drained before the
                // CRC is written, so the next read sees only the reply to it.
                if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPDATE_CRC_REQUEST))) {
                    DataSend.clearStream(inputStream, data);
                    byte[] crcCheck =  DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    DataSend.clearStream(inputStream, data);
                    outputStream.write(crcCheck);
                    DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(crcCheck));
                    boolean temp1 = false;
                    // Waits for the printer's first progress frame, which answers the CRC just
                    // written.
                    for (int i = 0; i < timeOut; i++) {
                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                            temp1 = true;
                            length = inputStream.available();
                            break;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (temp1) {
                        if (length > 0) {
                            data = new byte[length];
                        }
                        // This frame is decoded at the top of the first loop pass.
                        inputStream.read(data);
                        DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(data));
                        /*
                        按打印机的进度应答循环发送升级数据，直到完成、失败或取消
                         */
                        int status = 0;
                        // Each pass decodes the newest frame in data. Result 0 sends the next
                        // block and reads the following frame. Result 1 sends the final block and
                        // waits for a complete or failed frame. status stays 0 only when cancel
                        // breaks the loop.
                        while (true) {
                            if (cancel) {
                                break;
                            }
                            int errorStatus = handleProgressResponse(data,  updateSize, callback);
                            if (errorStatus == 0) {
                                // Mode 0 builds a block from the position the printer reported in
                                // data, with CRC added; the List<Byte> is then unboxed into a byte
                                // array.
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(data, 0, bytes, updateSize);
                                byte[] targetArray = new byte[list.size()];
                                for (int i = 0; i < targetArray.length; i++) {
                                    targetArray[i] = list.get(i);
                                }
                                // Draining first means the next read holds only the reply to this
                                // block.
                                DataSend.clearStream(inputStream, data);
                                outputStream.write(targetArray);
                                DebugLogger.log("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(targetArray));
                                boolean hasData = false;
                                // Unlike the earlier waits, data is not resized here, so the read
                                // below fills the buffer sized by the last reply.
                                for (int i = 0; i < timeOut; i++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        hasData = true;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // With no reply within about 5 s, control falls to status 2.
                                if (hasData) {
                                    inputStream.read(data);
                                    DebugLogger.log("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(data));
                                    continue;
                                }
                            } else if (errorStatus == 1) {
                                // Mode 1 marks the block sent once handleProgressResponse reports
                                // that the whole file is covered.
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(data, 1, bytes, updateSize);
                                byte[] targetArray = new byte[list.size()];
                                for (int i = 0; i < targetArray.length; i++) {
                                    targetArray[i] = list.get(i);
                                }
                                DataSend.clearStream(inputStream, data);
                                outputStream.write(targetArray);
                                DebugLogger.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(targetArray));
                                boolean hasData = false;
                                for (int i = 0; i < timeOut; i++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        hasData = true;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (hasData) {
                                    inputStream.read(data);
                                    DebugLogger.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(data));
                                    // After the final block, a receive-complete frame is
                                    // acknowledged and gives status -1, and a receive-failed frame
                                    // gives status 1. Any other frame loops again and is decoded
                                    // as progress.
                                    if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPDATE_RECEIVE_COMPLETE))) {
                                        DataSend.clearStream(inputStream, data);
                                        byte[] crcCheckSend = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPDATE_COMPLETE_ACK);
                                        DebugLogger.log("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送92完成:" + ByteUtil.toHexLog(crcCheckSend));
                                        outputStream.write(crcCheckSend);
                                        status = -1;
                                        break;
                                    } else if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPDATE_RECEIVE_FAILED))) {
                                        status = 1;
                                        break;
                                    }
                                    continue;
                                }
                            }
                            // Reached when a frame fails to match (result -1) or a reply times
                            // out.
                            status = 2;
                            break;
                        }
                        // Maps status to the outcome: -1 success, 1 code 4, 2 code 6. A cancelled
                        // run (status 0) only marks UpdateStateHolder finished and calls nothing
                        // on the callback.
                        if (status == -1) {
                            UpdateStateHolder.getInstance().setFinished(true);
                            callback.onUpgradeSuccess();
                        } else if (status == 1) {
                            DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
                            callback.onUpdateAbnormal(4);
                            UpdateStateHolder.getInstance().setFinished(true);
                        } else if (status == 2) {
                            DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
                            callback.onUpdateAbnormal(6);
                            UpdateStateHolder.getInstance().setFinished(true);
                        } else {
                            UpdateStateHolder.getInstance().setFinished(true);
                        }
                    } else {
                        // The printer sent no reply to the CRC within about 5 s.
                        DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
                        UpdateStateHolder.getInstance().setFinished(true);
                        callback.onUpdateAbnormal(6);
                    }
                } else {
                    // The first frame held no CRC request.
                    DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
                    callback.onUpdateAbnormal(6);
                    UpdateStateHolder.getInstance().setFinished(true);
                }
            } else {
                // No frame arrived within about 5 s of the handshake.
                DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
                UpdateStateHolder.getInstance().setFinished(true);
                callback.onUpdateAbnormal(6);
            }
        } catch (IOException e) {
            // Any read or write failure during the transfer ends the run with code 6.
            e.printStackTrace();
            DebugLogger.log("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + UpdateStateHolder.getInstance().getHeartbeatStatus());
            UpdateStateHolder.getInstance().setFinished(true);
            callback.onUpdateAbnormal(6);
        }
    }


    /**
     * -1应答不匹配，0继续发送，1发送完毕
     */
    public final int handleProgressResponse(byte[] result,
                                       int fileSize,
                                       UpDateDeviceSoftWareCallback callback) {
        // Frame layout: bytes 0-1 are 0x55, byte 2 is the function code, bytes 3-4 are the
        // big-endian block count, bytes 7-10 are the CRC of bytes 2-6, and bytes 11-12 are 0xaa.
        // result must hold at least 13 bytes, because index 12 is read.
        byte[] crcHead = {result[2], result[3], result[4], result[5], result[6]};
        byte[] crcC = DataGenerator.generateCyclicRedundancyCheckInstruction(crcHead);
        if (result[0] == 0x55
                && result[1] == 0x55
                && result[2] == CommandConstants.FIRMWARE_PROGRESS //功能码固定
                && result[11] == (byte) 0xaa
                && result[12] == (byte) 0xaa
                && result[7] == crcC[0]
                && result[8] == crcC[1]
                && result[9] == crcC[2]
                && result[10] == crcC[3]) {
            //当前数据发送块数
            int data20Number = ByteUtil.byte2int(result[3]) * 256 + ByteUtil.byte2int(result[4]);
            // Each counted block is 200 bytes. A count of 0x00 0x05 with fileSize 4000 gives 1000
            // bytes, progress 0.25, a report of 25 and a return of 0. A count of 20 gives 4000, a
            // report of 100 and a return of 1.
            int received = data20Number * 200;
            // The min caps progress at 1.0 when the last block overshoots the file. A fileSize of
            // 0 makes progress NaN, which casts to 0, and the method returns 1.
            double progress = (double) Math.min(received, fileSize) / fileSize;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(progress);
            // The cast truncates, so 0.999 reports 99, and 100 appears only once received reaches
            // fileSize.
            int value = (int) (progress * 100);
            if (lastProgress != value) {
                lastProgress = value;
                callback.onUpgradeProgress(String.valueOf(value));
            }
            if (received < fileSize) {
                return 0;
            } else {
                return 1;
            }
        }
        return -1;
    }

    public void setConfig(ConfigBean config) {
        // Replaces the capability data read by later setter calls; calls already running keep
        // their earlier checks.
        this.config = config;
    }
}
