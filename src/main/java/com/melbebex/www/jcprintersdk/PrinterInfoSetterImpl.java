/*
 * Runs a printer firmware upgrade over a caller-supplied pair of byte streams, and checks and
 * forwards printer setting commands. setUpdateFirmwareRequest resets the progress and cancel
 * state, then starts a worker thread. That thread calls validateAndUpdate, then dispatchUpdate,
 * then one of two handshake methods, then either the BBC or the CRC packet sender. Each handled
 * outcome of that chain reports through the callback or sets FirmwareUpdateManager idle, and
 * usually does both. The per-instance lastProgress and the static cancelled flag are shared
 * between the caller's thread and the worker. The setter methods range-check their arguments and
 * return -3 when they reject them; otherwise they return what the matching DataSend method
 * returns.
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
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

/**
 * 打印机设置实现类
 */
public class PrinterInfoSetterImpl implements PrinterInfoSetter {

    // 同组内的版本之间才允许升级
    public static final HashSet<String> firstGroupVersions = new HashSet<>();
    /**
     * validateAndUpdate checks both the software and the hardware version strings against these
     * sets by exact string equality. The sets are public and mutable, so entries added elsewhere
     * change which version pairs are accepted.
     */
    public static final HashSet<String> secondGroupVersions = new HashSet<>();

    static {
        // Because matching is by exact string, a version reported as "3.3" or "3.280" matches no
        // entry. A pair in which neither version is listed falls through to the branch that allows
        // the upgrade.
        firstGroupVersions.add("3.28");
        firstGroupVersions.add("3.29");
        secondGroupVersions.add("3.62");
        secondGroupVersions.add("3.63");
        secondGroupVersions.add("3.64");
    }

    /**
     * Holds the last percentage passed to onUpgradeProgress, so the same value is not reported
     * twice in a row. It is shared by both progress handlers, and only its value from this
     * instance is compared.
     */
    public int lastProgress;
    /**
     * Read only by setLabelType. A value of 2 or more sends any label type directly, and lower
     * values apply the per-version label rules.
     */
    public int protocolVersion;

    public PrinterInfoSetterImpl(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * 升级打印机固件
     *
     * @param sourceHardwareVersion     硬件版本
     * @param sourceFirmwareVersion     固件版本
     * @param sourceSoftwareVersion     软件版本
     * @param firmwareData              固件数据
     * @param sourceCyclicRedundancyCheckValue CRC校验值
     * @param outputStream              发送数据输出流
     * @param inputStream               读取返回数据输入流
     * @param updateDeviceSoftWareCallback
     */
    @Override
    public void setUpdateFirmwareRequest(String sourceHardwareVersion, String sourceFirmwareVersion, String sourceSoftwareVersion, byte[] firmwareData, String sourceCyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Resetting to 0 means a first progress frame at 0% is not reported, while any higher
        // percentage is. Without the reset, a second upgrade on the same instance could suppress
        // its first value.
        lastProgress = 0;
        // The cancel flag is cleared before the thread starts, so a cancel made right after this
        // call stops the upgrade. The flag is static and shared by all instances.
        cancelled = false;

        // 创建升级线程并启动
        UpdateThread updateThread = new UpdateThread(sourceHardwareVersion, sourceFirmwareVersion, sourceSoftwareVersion, firmwareData, sourceCyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback);
        // The method returns at once, and no result is given to the caller directly. Every
        // callback of the upgrade is made on this new thread, not on the caller's thread.
        updateThread.start();
    }

    /**
     * Non-static inner class, so the thread reaches the outer instance's lastProgress and methods
     * through its implicit outer reference. It only captures the request arguments and hands them
     * to validateAndUpdate.
     */
    public class UpdateThread extends Thread {
        public final String sourceHardwareVersion;
        public final String sourceFirmwareVersion;
        public final String sourceSoftwareVersion;
        /**
         * Stores the caller's array itself. Changes made to it by the caller before sending
         * finishes change what is sent and what the CRC is checked against.
         */
        public final byte[] firmwareData;
        public final String sourceCyclicRedundancyCheckValue;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback;

        public UpdateThread(String sourceHardwareVersion, String sourceFirmwareVersion, String sourceSoftwareVersion, byte[] firmwareData, String sourceCyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
            this.sourceHardwareVersion = sourceHardwareVersion;
            this.sourceFirmwareVersion = sourceFirmwareVersion;
            this.sourceSoftwareVersion = sourceSoftwareVersion;
            this.firmwareData = firmwareData;
            this.sourceCyclicRedundancyCheckValue = sourceCyclicRedundancyCheckValue;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.updateDeviceSoftWareCallback = updateDeviceSoftWareCallback;
        }

        /**
         * The whole upgrade runs synchronously inside run, including every 50 ms polling sleep.
         * One upgrade can therefore keep this thread busy for many seconds.
         */
        @Override
        public void run() {
            super.run();
            // 这里执行升级打印机固件的逻辑
            validateAndUpdate(sourceHardwareVersion, sourceFirmwareVersion, sourceSoftwareVersion, firmwareData, sourceCyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback);

        }
    }

    /**
     * Decides from the two version strings whether the upgrade may proceed; the firmware version
     * is not looked at here. For example, software "3.28" with hardware "3.29" proceeds, and
     * "3.62" with "3.64" proceeds. "3.28" with "3.62" is rejected with code 2, and "1.0" with
     * "1.0" proceeds.
     */
    public void validateAndUpdate(String sourceHardwareVersion, String sourceFirmwareVersion, String sourceSoftwareVersion, byte[] firmwareData, String sourceCyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Both versions in the first group means the upgrade stays within that group.
        if (firstGroupVersions.contains(sourceSoftwareVersion) && firstGroupVersions.contains(sourceHardwareVersion)) {
            dispatchUpdate(sourceHardwareVersion, sourceFirmwareVersion, sourceSoftwareVersion, firmwareData, sourceCyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback);
        } else if (secondGroupVersions.contains(sourceSoftwareVersion) && secondGroupVersions.contains(sourceHardwareVersion)) {
            // Same rule for the second group; a pair split across the two groups matches neither
            // test.
            dispatchUpdate(sourceHardwareVersion, sourceFirmwareVersion, sourceSoftwareVersion, firmwareData, sourceCyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback);
        } else {
            // Reached when the two versions are not in the same group. If at least one of them is
            // a listed version, the pair mixes groups or mixes a listed version with an unlisted
            // one, so it is refused.
            if (firstGroupVersions.contains(sourceSoftwareVersion) || secondGroupVersions.contains(sourceSoftwareVersion)
                    || firstGroupVersions.contains(sourceHardwareVersion) || secondGroupVersions.contains(sourceHardwareVersion)) {
                // Idle is set before the callback here, the reverse of the order used in
                // dispatchUpdate.
                FirmwareUpdateManager.getInstance().setIdle(true);
                updateDeviceSoftWareCallback.onUpdateAbnormal(2);
            } else {
                // Neither version is listed in any group, so no group rule applies and the upgrade
                // goes ahead.
                dispatchUpdate(sourceHardwareVersion, sourceFirmwareVersion, sourceSoftwareVersion, firmwareData, sourceCyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback);
            }
        }
    }


    /**
     * Runs the guards in order: firmware data, then the built upgrade instruction, then the
     * firmware version, which chooses CRC or BBC transfer. Each guard failure reports code 4, sets
     * idle and stops before any bytes are written to the device.
     */
    public void dispatchUpdate(String sourceHardwareVersion, String sourceFirmwareVersion, String sourceSoftwareVersion, byte[] firmwareData, String sourceCyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        if (firmwareData == null) {
            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }

        // Built once from the hardware version, so both transfer paths send the same upgrade
        // request. A null result is treated like missing data.
        byte[] updateInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, sourceHardwareVersion);

        if (updateInstruction == null) {
            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;

        }

        // Example: firmware "2.0" or "2.5" takes the CRC path, and "1.9" takes the BBC path. A
        // non-numeric version makes parseDouble throw out of this thread, and no callback follows.
        if (Double.parseDouble(sourceFirmwareVersion) >= 2.0) {
            // The CRC path needs the caller's CRC string, because sendFirmwareWithCrc compares it
            // with one computed from the data. Null or empty is refused with code 4.
            if (sourceCyclicRedundancyCheckValue == null || sourceCyclicRedundancyCheckValue.isEmpty()) {
                updateDeviceSoftWareCallback.onUpdateAbnormal(4);
                FirmwareUpdateManager.getInstance().setIdle(true);
                return;

            }
            // 从端口读取数据
            checkDeviceBeforeCrcUpdate(sourceCyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback, firmwareData, updateInstruction);

        } else {
            // 从端口读取数据
            checkDeviceBeforeUpdate(outputStream, inputStream, updateDeviceSoftWareCallback, firmwareData, updateInstruction);
        }
    }

    /**
     * 使用BBC校验分包发送固件数据
     */
    public final void sendFirmwareWithBbc(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback, byte[] firmwareData, byte[] buffer) {
        // buffer is the response array from checkDeviceBeforeUpdate, reused for every read;
        // firmwareData.length is the total used for progress. The device drives the transfer: each
        // progress frame it sends tells how far it is, and the reply to each packet is the next
        // frame. State 2 ends with idle only and no callback. States 3 and 4 are both reported as
        // code 6 on this path.
        int length = firmwareData.length;
        try {
            // The buffer is passed to clearStream before waiting. The same array later receives
            // the read, so no separate buffer is needed.
            DataSend.clearStream(inputStream, buffer);
            boolean responded = false;
            // Polls up to 100 times with 50 ms sleeps, about 5 s, for any byte at all; the CRC
            // path instead waits for a whole frame. An interrupt is only printed, so the wait
            // continues to the end.
            for (int retry = 0; retry < 100; retry++) {
                if (inputStream.available() > 0) {
                    responded = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (responded) {
                // read fills the buffer from index 0 with however many bytes are ready. Positions
                // past that keep their old contents, which the progress check will still inspect.
                inputStream.read(buffer);
                // 1:升级成功 2:已取消 3:无响应或数据异常 4:升级失败
                int state = 0;
                // The loop ends on state 1, 3 or 4, or through the cancel break. The continue
                // statements below jump to this condition with state still 0, so the loop goes
                // round again on the newly read buffer.
                do {
                    // Checked once per round. A cancel therefore takes effect only after the
                    // current packet's reply or its 5 s timeout.
                    if (cancelled) {
                        state = 2;
                        break;
                    }
                    // 0 means more data is due, 1 means the device expects the last packet, and -1
                    // means the buffer is not a valid progress frame. The handler also reports the
                    // percentage.
                    int progressResult = handleBbcProgressResponse(buffer, length, updateDeviceSoftWareCallback);
                    if (progressResult == 0) {
                        // The flag 0 asks for an ordinary packet; the final-packet branch passes
                        // 1. The device's frame in buffer is handed over, so the generator can
                        // pick the data the device asked for. The List<Byte> is unboxed into a
                        // plain array for the write.
                        List<Byte> list = DataGenerator.generateSendInstructionWithBbc(buffer, 0, firmwareData, length);
                        int size = list.size();
                        byte[] packet = new byte[size];
                        for (int index = 0; index < size; index++) {
                            packet[index] = list.get(index);
                        }
                        DataSend.clearStream(inputStream, buffer);
                        outputStream.write(packet);
                        boolean packetResponded = false;
                        for (int retry = 0; retry < 100; retry++) {
                            if (inputStream.available() > 0) {
                                packetResponded = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (packetResponded) {
                            inputStream.read(buffer);
                            // The reply is taken as the next progress frame; whether it is valid
                            // is checked at the top of the next round.
                            continue;
                        }
                    } else if (progressResult == 1) {
                        List<Byte> list = DataGenerator.generateSendInstructionWithBbc(buffer, 1, firmwareData, length);
                        int size = list.size();
                        byte[] packet = new byte[size];
                        for (int index = 0; index < size; index++) {
                            packet[index] = list.get(index);
                        }
                        DataSend.clearStream(inputStream, buffer);
                        outputStream.write(packet);
                        boolean packetResponded = false;
                        for (int retry = 0; retry < 100; retry++) {
                            if (inputStream.available() > 0) {
                                packetResponded = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (packetResponded) {
                            inputStream.read(buffer);
                            // Success marker after the last packet: state 1 leaves the loop
                            // through the condition.
                            if (DataCheck.isContainData(buffer, InstructionConstants.BBC_UPGRADE_SUCCESS)) {
                                state = 1;
                                continue;
                            }
                            if (DataCheck.isContainData(buffer, InstructionConstants.BBC_UPGRADE_FAILED)) {
                                state = 4;
                            }
                            // Neither marker: the loop repeats with state 0. A progress frame
                            // keeps the transfer going, and any other content gives -1 and ends
                            // the loop with state 3.
                            continue;
                        }
                    }
                    // Reached when the frame was invalid (-1) or a packet got no reply within
                    // about 5 s.
                    state = 3;
                } while (state != 1 && state != 3 && state != 4);
                if (state == 1) {
                    updateDeviceSoftWareCallback.onUpgradeSuccess();
                    FirmwareUpdateManager.getInstance().setIdle(true);
                } else if (state == 2) {
                    FirmwareUpdateManager.getInstance().setIdle(true);
                } else {
                    // Covers both state 3 and state 4: a failure reported by the device is given
                    // the same code 6 as a timeout.
                    updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    FirmwareUpdateManager.getInstance().setIdle(true);
                }
                return;
            }
            // The device sent nothing within about 5 s after the upgrade was accepted.
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        } catch (IOException e) {
            e.printStackTrace();
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        }
    }

    /**
     * 发送升级指令，设备同意后使用BBC校验发送固件
     */
    public final void checkDeviceBeforeUpdate(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback, byte[] firmwareData, byte[] updateInstruction) {
        // A cancel made before the upgrade request is sent ends with idle only and no callback.
        if (cancelled) {
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        // The returned array is passed on as the read buffer for the transfer, so its length
        // limits how many bytes each later read can take.
        byte[] response = DataSend.updateDeviceSoftwareVersionInstructionSend(updateInstruction, outputStream, inputStream);
        // Check variant 0 is the device accepting the upgrade, and variant 1 a refusal reported as
        // 5. Any other reply, including no reply, gives 6.
        if (DataCheck.isContainData(response, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            sendFirmwareWithBbc(outputStream, inputStream, updateDeviceSoftWareCallback, firmwareData, response);
        } else if (DataCheck.isContainData(response, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            updateDeviceSoftWareCallback.onUpdateAbnormal(5);
            FirmwareUpdateManager.getInstance().setIdle(true);
        } else {
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        }
    }

    /**
     * 发送升级指令，设备同意后使用CRC校验发送固件
     */
    public void checkDeviceBeforeCrcUpdate(String crcValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback, byte[] firmwareData, byte[] updateInstruction) {
        // Same handshake as checkDeviceBeforeUpdate; it differs only in handing over to the CRC
        // sender with the caller's CRC string.
        if (cancelled) {
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        byte[] response = DataSend.updateDeviceSoftwareVersionInstructionSend(updateInstruction, outputStream, inputStream);
        if (DataCheck.isContainData(response, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            sendFirmwareWithCrc(crcValue, outputStream, inputStream, updateDeviceSoftWareCallback, firmwareData, response);
        } else if (DataCheck.isContainData(response, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            updateDeviceSoftWareCallback.onUpdateAbnormal(5);
            FirmwareUpdateManager.getInstance().setIdle(true);
        } else {
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        }
    }

    /**
     * 解析设备返回的CRC格式进度数据
     *
     * @return 0:继续发送 1:最后一包 -1:数据无效
     */
    public final int handleCrcProgressResponse(byte[] response, int totalLength, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // The CRC is computed over bytes 2 to 6 before the frame is checked. Expected layout: 85,
        // 85 header; byte 2 the progress command; bytes 3 to 6 the payload; bytes 7 to 10 the four
        // CRC bytes; -86, -86 trailer at 11 and 12. The buffer must hold at least 13 bytes.
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(new byte[]{response[2], response[3], response[4], response[5],
                response[6]});
        // All four CRC bytes must equal the computed ones. Any mismatch, or a wrong header,
        // command or trailer, returns -1 and ends the transfer with state 3.
        if (response[0] == 85 && response[1] == 85 && response[2] == CommandConstants.FIRMWARE_PROGRESS && response[11] == -86 && response[12] == -86 && response[7] == crc[0]
                && response[8] == crc[1] && response[9] == crc[2] && response[10] == crc[3]) {
            // 每包200字节
            int sentLength = (ByteUtil.byte2int(response[3]) * 256 + ByteUtil.byte2int(response[4])) * 200;
            // Bytes 3 and 4 form a packet count, high byte first. Example: 1 and 44 give 300
            // packets, 60000 bytes; with 120000 total the ratio is 0.5 and the progress is 50.
            // Sent lengths beyond the total are clamped, so the progress never exceeds 100.
            double ratio = (double) Math.min(sentLength, totalLength) / totalLength;
            new DecimalFormat("#.00").format(ratio);
            // The cast truncates, so a ratio of 0.999 reports 99, not 100. A total of 0 gives NaN,
            // which casts to 0.
            int progress = (int) (ratio * 100.0);
            if (lastProgress != progress) {
                lastProgress = progress;
                updateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progress));
            }
            // Returns 1 once the device's count covers the whole image, for example 600 packets
            // for 120000 bytes. Returns 1 with 0 bytes too when the total is 0.
            if (sentLength < totalLength) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * 校验CRC值后，使用CRC校验分包发送固件数据
     */
    public final void sendFirmwareWithCrc(String crcValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback,
            byte[] firmwareData, byte[] buffer) {
        // Checks the caller's CRC string against one computed from the data, ignoring letter case.
        // A mismatch reports code 4 before anything is written. crcValue is non-null here because
        // dispatchUpdate refuses null or empty values.
        int length = firmwareData.length;
        if (!crcValue.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(firmwareData))) {
            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return;
        }
        try {
            DataSend.clearStream(inputStream, buffer);
            boolean responded = false;
            for (int retry = 0; retry < 100; retry++) {
                // Unlike the BBC path, each wait here needs a whole frame of FIRMWARE_FRAME_LENGTH
                // bytes, polled up to 100 times at 50 ms.
                if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                    responded = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (responded) {
                inputStream.read(buffer);
                LogFileUtils.e("D11PrinterInfoSetter",
                        "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:"
                        + ByteUtil.toHexLog(buffer));
                // The device must first ask for the CRC. Any other first frame ends with code 6 at
                // the outer fallback.
                if (DataCheck.isContainData(buffer,
                        DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_CHECK_REQUEST))) {
                    DataSend.clearStream(inputStream, buffer);
                    // Sends the caller's CRC, already known to match the data, and then waits for
                    // the first progress frame.
                    byte[] crcInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crcValue);
                    DataSend.clearStream(inputStream, buffer);
                    outputStream.write(crcInstruction);
                    LogFileUtils.e("D11PrinterInfoSetter",
                            "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u53d1\u9001\u6570\u636e:"
                            + ByteUtil.toHexLog(crcInstruction));
                    boolean crcResponded = false;
                    for (int retry = 0; retry < 100; retry++) {
                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                            crcResponded = true;
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (crcResponded) {
                        inputStream.read(buffer);
                        LogFileUtils.e("D11PrinterInfoSetter",
                                "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:"
                                + ByteUtil.toHexLog(buffer));
                        // 1:升级成功 2:已取消 3:无响应或数据异常 4:升级失败
                        int state = 0;
                        // Same loop scheme as the BBC sender: continue re-tests the condition with
                        // state 0 and goes round again on the new buffer.
                        do {
                            if (cancelled) {
                                state = 2;
                                break;
                            }
                            // Uses the CRC frame format instead of the XOR format.
                            int progressResult = handleCrcProgressResponse(buffer, length, updateDeviceSoftWareCallback);
                            if (progressResult == 0) {
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(buffer, 0, firmwareData, length);
                                int size = list.size();
                                byte[] packet = new byte[size];
                                for (int index = 0; index < size; index++) {
                                    packet[index] = list.get(index);
                                }
                                DataSend.clearStream(inputStream, buffer);
                                outputStream.write(packet);
                                LogFileUtils.e("D11PrinterInfoSetter",
                                        "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u53d1\u9001\u6570\u636e:"
                                        + ByteUtil.toHexLog(packet));
                                boolean packetResponded = false;
                                for (int retry = 0; retry < 100; retry++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        packetResponded = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (packetResponded) {
                                    inputStream.read(buffer);
                                    LogFileUtils.e("D11PrinterInfoSetter",
                                            "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:"
                                            + ByteUtil.toHexLog(buffer));
                                    continue;
                                }
                            } else if (progressResult == 1) {
                                // Flag 1 marks the final packet.
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(buffer, 1, firmwareData, length);
                                int size = list.size();
                                byte[] packet = new byte[size];
                                for (int index = 0; index < size; index++) {
                                    packet[index] = list.get(index);
                                }
                                DataSend.clearStream(inputStream, buffer);
                                outputStream.write(packet);
                                LogFileUtils.e("D11PrinterInfoSetter",
                                        "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u53d1\u9001\u5347\u7ea7\u5b8c\u6210\u6570\u636e:"
                                        + ByteUtil.toHexLog(packet));
                                boolean packetResponded = false;
                                for (int retry = 0; retry < 100; retry++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        packetResponded = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (packetResponded) {
                                    inputStream.read(buffer);
                                    LogFileUtils.e("D11PrinterInfoSetter",
                                            "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:"
                                            + ByteUtil.toHexLog(buffer));
                                    // On the completion frame the SDK writes an acknowledgement
                                    // back before reporting success. The result of that write is
                                    // not read.
                                    if (DataCheck.isContainData(buffer,
                                            DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPGRADE_COMPLETE))) {
                                        DataSend.clearStream(inputStream, buffer);
                                        outputStream.write(DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPGRADE_COMPLETE_ACK));
                                        state = 1;
                                        continue;
                                    }
                                    // A failure frame sets state 4. Any other reply loops again
                                    // and is checked as a progress frame.
                                    if (DataCheck.isContainData(buffer,
                                            DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPGRADE_FAILED))) {
                                        state = 4;
                                    }
                                    continue;
                                }
                            }
                            state = 3;
                        } while (state != 1 && state != 3 && state != 4);
                        if (state == 1) {
                            updateDeviceSoftWareCallback.onUpgradeSuccess();
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        } else if (state == 2) {
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        } else if (state == 3) {
                            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        } else {
                            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
                            FirmwareUpdateManager.getInstance().setIdle(true);
                        }
                        return;
                    }
                    // No reply within about 5 s after the CRC was sent.
                    updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    FirmwareUpdateManager.getInstance().setIdle(true);
                    return;
                }
                updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                FirmwareUpdateManager.getInstance().setIdle(true);
                return;
            }
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        } catch (IOException e) {
            e.printStackTrace();
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            FirmwareUpdateManager.getInstance().setIdle(true);
        }
    }

    /**
     * 解析设备返回的BBC格式进度数据
     *
     * @return 0:继续发送 1:最后一包 -1:数据无效
     */
    public final int handleBbcProgressResponse(byte[] response, int totalLength, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // BBC frame layout: 85, 85 header; byte 2 the progress command; bytes 3 to 6 the payload;
        // byte 7 the XOR of bytes 2 to 6; -86, -86 at 8 and 9. Example: bytes 2 to 6 of 1, 2, 3,
        // 4, 5 need byte 7 to be 1^2^3^4^5 = 1.
        if (response[0] == 85 && response[1] == 85 && response[2] == CommandConstants.FIRMWARE_PROGRESS && response[8] == -86 && response[9] == -86
                && response[7] == (response[2] ^ response[3] ^ response[4] ^ response[5] ^ response[6])) {
            // 每包200字节
            int sentLength = (ByteUtil.byte2int(response[3]) * 256 + ByteUtil.byte2int(response[4])) * 200;
            // Same progress arithmetic as the CRC handler: count times 200, clamped to the total,
            // truncated to a whole percentage.
            double ratio = (double) Math.min(sentLength, totalLength) / totalLength;
            new DecimalFormat("#.00").format(ratio);
            int progress = (int) (ratio * 100.0);
            if (lastProgress != progress) {
                lastProgress = progress;
                updateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progress));
            }
            // 0 while the device still needs data, 1 once its count reaches the total length.
            if (sentLength < totalLength) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * volatile so the worker thread sees the write made by cancelUpdateFirmwareRequest on another
     * thread without extra locking.
     */
    public static volatile boolean cancelled = false;
    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the flag. The worker notices it at its next check, sets idle and makes no
        // callback, so the caller gets no confirmation of the cancel.
        cancelled = true;
    }

    /**
     * 升级主控面板
     *
     * @param sourceHardwareVersion     硬件版本
     * @param sourceFirmwareVersion     固件版本
     * @param sourceSoftwareVersion     软件版本
     * @param firmwareData              固件数据
     * @param sourceCyclicRedundancyCheckValue 校验值
     * @param outputStream              发送数据输出流
     * @param inputStream               读取返回数据输入流
     * @param updateDeviceSoftWareCallback
     */
    @Override
    public void setMainControlPanelUpgrade(String sourceHardwareVersion, String sourceFirmwareVersion, String sourceSoftwareVersion, byte[] firmwareData, String sourceCyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Refuses at once with code 2 on the caller's thread. No thread is started and idle is not
        // set here.
        updateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    /**
     * Nothing to cancel, because setMainControlPanelUpgrade starts no work.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {
       
    }

    /**
     * 设置打印浓度
     *
     * @param sourceFirmwareVersion     固件版本
     * @param density                   打印浓度
     * @param outputStream              发送数据输出流
     * @param inputStream               读取返回数据输入流
     */
    @Override
    public int setPrinterDensity(String sourceFirmwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The upper limit 3 holds for every firmware. The lower limit depends on the firmware
        // version: -2 from firmware 3 on, otherwise 1. Example: firmware "3.1" with density -1 is
        // sent; "2.5" with density 0 returns -3.
        if(density > 3){
            return -3;
        }
        // Parsed only when density is 3 or less; a non-numeric version throws
        // NumberFormatException.
        if(Double.parseDouble(sourceFirmwareVersion) >= 3) {
            if (density < -2) {
                return -3;
            }
        }else{
            if (density < 1) {
                return -3;
            }
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }

    /**
     * 设置防伪等级，此设备不支持
     *
     * @param level                     请求参数
     * @param outputStream              发送数据输出流
     * @param inputStream               读取返回数据输入流
     */
    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns the same -3 as a failed range check, so a caller cannot tell "unsupported" from
        // "out of range" by the code.
        return -3;
    }

    /**
     * 设置定位校准，此设备不支持
     *
     * @param positioningCalibration            请求参数
     * @param outputStream                      发送数据输出流
     * @param inputStream                       读取返回数据输入流
     */
    @Override
    public int setPositioningCalibration(int positioningCalibration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 恢复出厂设置
     * 参数
     * @param outputStream              发送数据输出流
     * @param inputStream               读取返回数据输入流
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * 打印机语言，此设备不支持
     *
     * @param printerLanguage           打印机语言
     * @param outputStream              发送数据输出流
     * @param inputStream               读取返回数据输入流
     */
    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 设置打印速度
     *
     * @param printSpeed          打印速度
     * @param outputStream        发送数据输出流
     * @param inputStream         读取返回数据输入流
     */
    @Override
    public int setPrinterSpeed(int printSpeed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only speeds 1, 2 and 3 are sent.
        if (printSpeed > 3 || printSpeed < 1) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(printSpeed, outputStream, inputStream, callback, true);
    }

    /**
     * 设置材料类型，此设备不支持
     *
     * @param labelMaterial       请求参数
     * @param outputStream        发送数据输出流
     * @param inputStream         读取返回数据输入流
     */
    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 自动关机时长
     *
     * @param time                请求参数
     * @param outputStream        发送数据输出流
     * @param inputStream         读取返回数据输入流
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only values 1 to 4 are sent; the two checks reject anything above 4 or below 1.
        if (time > 4) {
            return -3;
        }
        if (time < 1) {
            return -3;
        }

        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, true);
    }

    /**
     * 打印模式
     *
     * @param printMode        打印机模式
     * @param outputStream     发送数据输出流
     * @param inputStream      读取返回数据输入流
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {

        // Only mode 1 is accepted, and it returns 0 without writing anything to the streams.
        if (printMode == 1) {
            return 0;

        } else {
            return -3;
        }
    }

    /**
     * 设备音量大小，此设备不支持
     *
     * @param sourceVolume     打印机音量大小
     * @param outputStream     发送数据输出流
     * @param inputStream      读取返回数据输入流
     */
    @Override
    public int setVolumeLevel(int sourceVolume, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 蓝牙配网接口，此设备不支持
     *
     * @param ssid                   要连接的wifi名称
     * @param password               要连接的wifi密码
     * @param outputStream           发送数据输出流
     * @param inputStream            读取返回数据输入流
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 设置蓝牙模块音量
     *
     * @param bluetoothVoice     蓝牙音量
     * @param outputStream       发送数据输出流
     * @param inputStream        读取返回数据输入流
     */
    @Override
    public int setBluetoothVoice(int bluetoothVoice, OutputStream outputStream, InputStream inputStream) {
        // No range check is made here, so any value is passed on and DataSend's result is returned
        // unchanged.
        return DataSend.setBluetoothVoiceSend(bluetoothVoice, outputStream, inputStream);
    }

    /**
     * 设置设备音量
     *
     * @param deviceVoice     设备音量
     * @param outputStream    发送数据输出流
     * @param inputStream     读取返回数据输入流
     */
    @Override
    public int setDeviceVoice(int deviceVoice, OutputStream outputStream, InputStream inputStream) {
        // Same pass-through as setBluetoothVoice: no check and no idle change.
        return DataSend.setDeviceVoiceSend(deviceVoice, outputStream, inputStream);
    }

    /**
     * 设置标签类型
     *
     * @param labelType          标签纸类型
     * @param softwareVersion    软件版本
     * @param outputStream       发送数据输出流
     * @param inputStream        读取返回数据输入流
     */
    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {

        // From protocol 2 on, any label type is sent unchecked and idle is set afterwards. Older
        // protocols accept only types 1 and 5, and other types return -3 at the end without
        // setting idle.
        if (protocolVersion >= 2) {
            int result = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
            FirmwareUpdateManager.getInstance().setIdle(true);
            return result;
        } else {
            if (labelType == 1 || labelType == 5) {
                if (labelType == 5) {
                    // Versions here come from the shared JCPrinter.printerInfo. Taken together,
                    // these checks send type 5 only when the hardware is at least 2.0 and the
                    // software at least 1.1. Example: software 1.05 returns -3, and 1.2 sends.
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                        if ((Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion())) >= 1.0) {
                            if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                                int r = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                                FirmwareUpdateManager.getInstance().setIdle(true);
                                return r;
                            }
                        } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.0) {
                            if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                                int r = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                                FirmwareUpdateManager.getInstance().setIdle(true);
                                return r;
                            }
                        }
                    }
                    // Type 5 that failed the version checks is refused, and idle is still set.
                    FirmwareUpdateManager.getInstance().setIdle(true);
                    return -3;
                } else if (labelType == 1) {
                    // With hardware below 2.0, type 1 counts as done: 0 is returned and no command
                    // is sent.
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
                        FirmwareUpdateManager.getInstance().setIdle(true);
                        return 0;
                    } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                        // With hardware 2.0 or higher, type 1 is sent to the printer.
                        int r = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                        FirmwareUpdateManager.getInstance().setIdle(true);
                        return r;
                    }
                }

                return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
            }
            return -3;
        }
    }
}
