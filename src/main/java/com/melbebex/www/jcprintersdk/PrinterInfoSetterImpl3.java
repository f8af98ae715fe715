/*
 * Applies printer settings and runs a firmware update over a caller-supplied pair of byte streams.
 * Each setting method either checks its argument range and passes the value to a DataSend sender,
 * or returns -3 without writing anything. A firmware update starts with setUpdateFirmwareRequest,
 * which starts a worker thread. That thread runs updateFirmware, then
 * startUpgradeCyclicRedundancyCheckSendInstruction, then
 * upgradeCyclicRedundancyCheckSendInstruction, whose transfer loop calls checkProgressResponse on
 * every printer reply. Results come back only through the callback's success, progress and
 * abnormal-code methods. The static cancel flag and the instance progress field are state shared
 * between the caller's thread and the worker.
 */
package com.melbebex.www.jcprintersdk;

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
 * 设置打印机的一切接口实现类。
 * 所有有关于设置打印机的东西都在这里实现
 */
public class PrinterInfoSetterImpl3 implements PrinterInfoSetter {
    /**
     * Static, so one cancel reaches every instance and any update in progress. True means "stop":
     * the transfer loop checks it at the top of each pass and ends without a result callback.
     * setUpdateFirmwareRequest sets it back to false before the worker thread starts.
     */
    public static volatile boolean cancelRequested;
    /**
     * Last progress percent sent to the callback. setUpdateFirmwareRequest resets it to 0, and
     * checkProgressResponse reports a value only when it differs from this one.
     */
    public int progress;
    /**
     * Read only by setLabelType, where a value of 1 or less turns on the label-type range check.
     */
    public int printerModel; //打印机型号

    public PrinterInfoSetterImpl3(int printerModel) {
        this.printerModel = printerModel;
    }

    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // For models 1 and below, only label types 1, 2, 3 and 5 are accepted. For example, 4, 0
        // or 6 returns -3 before anything is written to the stream. Higher models pass any value
        // straight through.
        if (printerModel <= 1) {
            if (labelType == 4) {
                //不支持
                return -3;
            }
            if (labelType > 5) {
                return -3;
            }
            if (labelType < 1) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public void setUpdateFirmwareRequest(String firmwareVersion, String productName, String hardwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Resetting here stops the previous update's last percent from hiding the new update's
        // first matching report.
        progress = 0;
        cancelRequested = false;
        // The method returns at once. The update runs on this thread, and its outcome arrives only
        // through the callback, on the worker thread.
        FirmwareUpdateThread firmwareUpdateThread = new FirmwareUpdateThread(firmwareVersion, productName, hardwareVersion, firmwareData, crc, outputStream, inputStream, updateDeviceSoftWareCallback);
        firmwareUpdateThread.start();
    }

    /**
     * This is an inner, non-static class, so run() calls the owning instance's updateFirmware and
     * shares its progress field. It only carries the request arguments unchanged to that call.
     */
    public class FirmwareUpdateThread extends Thread {
        public final String firmwareVersion;
        public final String productName;
        public final String hardwareVersion;
        public byte[] firmwareData;
        public final String crc;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback;

        public FirmwareUpdateThread(String firmwareVersion, String productName, String hardwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
            this.firmwareVersion = firmwareVersion;
            this.productName = productName;
            this.hardwareVersion = hardwareVersion;
            this.firmwareData = firmwareData;
            this.crc = crc;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.updateDeviceSoftWareCallback = updateDeviceSoftWareCallback;
        }

        @Override
        public void run() {
            // The thread is built without a Runnable, so Thread.run does nothing here. All the
            // work happens in the next call.
            super.run();
            updateFirmware(firmwareVersion, productName, hardwareVersion, firmwareData, crc, outputStream, inputStream, updateDeviceSoftWareCallback);
        }
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // The flag is read only before the update request is sent and at the top of each
        // transfer-loop pass. A wait that is already running (up to about 5 seconds) finishes
        // before the cancel is seen.
        cancelRequested = true;
    }

    /**
     * 固件升级入口
     *
     * @param firmwareVersion 要升级的版本号
     * @param productName     要升级的硬件型号
     * @param hardwareVersion 要升级的硬件型号
     * @param firmwareData                     要升级的固件数据byte[]
     * @param crc                      要升级的固件的CRC校验
     * @param outputStream
     * @param inputStream
     * @param updateDeviceSoftWareCallback 升级结果的返回
     */
    public final void updateFirmware(String firmwareVersion, String productName, String hardwareVersion, byte[] firmwareData, final String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Every exit from the update, whether success, failure or cancel, re-enables the heartbeat
        // through UpdateStateHolder. Any new exit path has to do the same.
        //进行升级的准备
        if (firmwareData == null) {
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
            // Code 4 here means there is no image to send. The same code is also used later for
            // CRC mismatches.
            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }
        //生成升级指令
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, firmwareVersion);
        // A null instruction from DataGenerator ends the update with the same code 4 as a missing
        // image, and nothing is sent.
        if (updateFirmwareInstruction != null) {
            startUpgradeCyclicRedundancyCheckSendInstruction(crc, outputStream, inputStream, updateDeviceSoftWareCallback, firmwareData, updateFirmwareInstruction);
        } else {
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
        }

    }

    /**
     * 开始发送升级校验crc指令，并等待是否成功
     *
     * @param crc
     * @param outputStream
     * @param inputStream
     * @param updateDeviceSoftWareCallback
     * @param firmwareData
     * @param updateFirmwareInstruction
     */
    public final void startUpgradeCyclicRedundancyCheckSendInstruction(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback, byte[] firmwareData, byte[] updateFirmwareInstruction) {
        // A cancel seen before anything is sent restores the heartbeat but calls no callback
        // method, so the caller gets no result for this update.
        if (cancelRequested) {
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
            return;
        }
        // Sends the update request and waits for the printer's reply. The checks below test that
        // reply in order, and the first match wins.
        byte[] commandRequestBodyData = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
        // A reply matching check code 0 means the printer accepts the upgrade. Control then goes
        // on to the local CRC check and the packet transfer.
        if (DataCheck.isContainData(commandRequestBodyData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            //告诉打印机进行升级
            upgradeCyclicRedundancyCheckSendInstruction(crc, outputStream, inputStream, updateDeviceSoftWareCallback, firmwareData);
        } else if (DataCheck.isContainData(commandRequestBodyData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            //最新版本
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
            // Code 5 (already up to date) can come from two different reply forms: check code 1
            // here, or FIRMWARE_UP_TO_DATE_RESPONSE in the next branch.
            updateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else if (DataCheck.isContainData(commandRequestBodyData, CommandConstants.FIRMWARE_UP_TO_DATE_RESPONSE)) {
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
            updateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else {
            // Any other reply, including one that matches none of the forms above, is treated as a
            // timeout and reported as code 6.
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
            //获取最新版本号超时
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * 设置升级对象：mainControlPanel
     *
     * @param firmwareVersion 要升级的版本号
     * @param productName     要升级的硬件型号
     * @param hardwareVersion 要升级的硬件型号
     * @param firmwareData    要升级的固件byte[]
     * @param crc             要升级的固件crc
     * @param outputStream
     * @param inputStream
     * @param updateDeviceSoftWareCallback 升级结果的返回
     */
    @Override
    public void setMainControlPanelUpgrade(String firmwareVersion, String productName, String hardwareVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Main-board upgrades are not done by this implementation. The call always reports code 2
        // and sends nothing.
        updateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    /***
     * 取消主板升级
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * 发送升级所带的crc校验指令，告知打印机打印机crc校验
     *
     * @param crc
     * @param outputStream
     * @param inputStream
     * @param updateDeviceSoftWareCallback
     * @param firmwareData
     */
    public final void upgradeCyclicRedundancyCheckSendInstruction(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback, final byte[] firmwareData) {
        // The full image length. It is used both as the transfer target when packets are built and
        // as the denominator for progress.
        int dataLength = firmwareData.length;
        //crc校验
        String CRC16 = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        // The CRC is computed locally over the whole image and compared without regard to case, so
        // "ab12" matches "AB12". A mismatch skips to the else at the end and reports code 4
        // without touching the streams.
        if (crc.equalsIgnoreCase(CRC16)) {
            try {
                // This 20-byte buffer is replaced by one sized to the available byte count
                // whenever a wait succeeds with bytes queued.
                byte[] dataBack = new byte[20];
                boolean isBack = false;
                int ava = 0;
                // Polls up to 100 times, 50 ms apart (about 5 seconds), for at least one full
                // frame. An InterruptedException is printed and polling goes on, so interrupting
                // the thread does not stop the update; only cancelRequested does.
                for (int i = 0; i < 100; i++) {
                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                        // The count is taken at the moment the wait succeeds, so the read below
                        // can take every byte queued so far.
                        ava = inputStream.available();
                        isBack = true;
                        break;
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (isBack) {
                    if (ava > 0) {
                        dataBack = new byte[ava];
                    }
                    inputStream.read(dataBack);
                    DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(dataBack));
                    // The printer must answer with the ready response, wrapped by
                    // generateCyclicRedundancyCheck. Any other reply ends the update with code 6
                    // in the else further down.
                    if (DataCheck.isContainData(dataBack, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_READY_RESPONSE))) {
                        //清空buff中留下的数据
                        DataSend.clearStream(inputStream, dataBack);
                        //要发送的整个数据的crc校验的crc
                        byte[] CyclicRedundancyCheckSendInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                        DataSend.clearStream(inputStream, dataBack);
                        // Sends the expected CRC of the whole image. The printer's answer to this
                        // is the first progress frame that the transfer loop parses.
                        outputStream.write(CyclicRedundancyCheckSendInstruction);
                        DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据:" + ByteUtil.toHexLog(CyclicRedundancyCheckSendInstruction));
                        //开始进行升级并获取进度
                        boolean isRead = false;
                        ava = 0;
                        // This is the same wait of about 5 seconds. Its reply becomes the first
                        // dataBack that checkProgressResponse sees.
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                ava = inputStream.available();
                                isRead = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (isRead) {
                            if (ava > 0) {
                                dataBack = new byte[ava];
                            }
                            inputStream.read(dataBack);
                            DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(dataBack));
                        } else {
                            DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
                            // No reply to the CRC instruction ends the update here with code 6,
                            // before the transfer loop starts.
                            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                            updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                            return;
                        }
                        // Loop outcomes: 1 means success, 2 means cancelled, 3 means a
                        // communication failure or an unreadable frame, and 4 means the printer
                        // reported a check failure. The switch after the loop turns these into
                        // callback calls.
                        int res = 0;
                        boolean isBool = true;
                        // Each pass parses the latest printer frame, writes one packet and waits
                        // for the next frame. The loop ends only through one of the breaks that
                        // set res.
                        while (isBool) {
                            if (cancelRequested) {
                                res = 2;
                                break;
                            }
                            //解析是否发回正确数据
                            int progressResult = checkProgressResponse(dataBack, dataLength, updateDeviceSoftWareCallback);
                            if (progressResult == 0) {
                                //发送升级文件
                                List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(dataBack, 0, firmwareData, dataLength);
                                // The builder returns boxed bytes, so they are copied one by one
                                // into a plain array for the stream write.
                                byte[] bytes = new byte[byteList.size()];
                                for (int i = 0; i < bytes.length; i++) {
                                    bytes[i] = byteList.get(i);
                                }
                                //清空buff中留下的数据
                                DataSend.clearStream(inputStream, dataBack);
                                outputStream.write(bytes);
                                DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-发送数据:" + ByteUtil.toHexLog(bytes));
                                isRead = false;
                                // This wait does not record the available count. The read below
                                // therefore fills the existing dataBack, whose length was set by
                                // the last allocation.
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        isRead = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isRead) {
                                    // Reads at most dataBack.length bytes into the existing
                                    // buffer. The next pass then parses this buffer as a progress
                                    // frame.
                                    inputStream.read(dataBack);
                                    DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-读取数据:" + ByteUtil.toHexLog(dataBack));
                                } else {
                                    //未接受到打印机数据
                                    res = 3;
                                    break;
                                }
                            } else if (progressResult == 1) {
                                // Mode 1 is used once the printer's count reaches the image
                                // length. What the printer sends back after this packet decides
                                // whether the loop ends.
                                List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(dataBack, 1, firmwareData, dataLength);
                                byte[] bytes = new byte[byteList.size()];
                                for (int i = 0; i < bytes.length; i++) {
                                    bytes[i] = byteList.get(i);
                                }
                                //清空buff中留下的数据
                                DataSend.clearStream(inputStream, dataBack);
                                outputStream.write(bytes);
                                DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-写数据:" + ByteUtil.toHexLog(bytes));
                                isRead = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                        isRead = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isRead) {
                                    inputStream.read(dataBack);
                                    DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-接受打印机数据:" + ByteUtil.toHexLog(dataBack));
                                    //固件包全部发送完毕，发送crc校验码
                                    if (DataCheck.isContainData(dataBack, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_DATA_COMPLETE_RESPONSE))) {
                                        //清空buff中留下的数据
                                        DataSend.clearStream(inputStream, dataBack);
                                        //crc校验
                                        byte[] bytes1 = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_CRC_CHECK_COMMAND);
                                        outputStream.write(bytes1);
                                        DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯:" + ByteUtil.toHexLog(bytes1));
                                        res = 1;
                                        break;
                                    }
                                    //是否再次发送校验后跳出
                                    else if (DataCheck.isContainData(dataBack, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_CHECK_FAILED_RESPONSE))) {
                                        res = 4;
                                        break;
                                    }
                                } else {
                                    //未接受到打印机数据
                                    res = 3;
                                    break;
                                }
                            } else {
                                //发送异常并解析
                                res = 3;
                                break;
                            }
                        }
                        // Outcome 1 calls onUpgradeSuccess and outcome 3 reports code 6. Outcome 2
                        // (cancel) calls no callback method. Outcome 4, or any other value,
                        // reports code 4.
                        switch (res) {
                            case 1:
                                //升级成功
                                UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                                updateDeviceSoftWareCallback.onUpgradeSuccess();
                                break;
                            case 3:
                                //发送升级数据通讯异常
                                DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
                                updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                                UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                                break;
                            // A cancel restores the heartbeat only. The caller receives no
                            // callback method for a cancelled transfer.
                            case 2:
                                //主动取消
                                UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                                break;
                            default:
                                //crc校验失败
                                DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
                                updateDeviceSoftWareCallback.onUpdateAbnormal(4);
                                UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                                break;
                        }
                    } else {
                        // The printer answered, but not with the ready response, so the update
                        // ends with code 6 before any image data is sent.
                        DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
                        updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                        UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                    }
                } else {
                    // No full frame arrived within about 5 seconds after the CRC check passed, so
                    // the update ends with code 6.
                    DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
                    UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                    updateDeviceSoftWareCallback.onUpdateAbnormal(6);
                }
            } catch (IOException e) {
                // An IOException from any available, read or write call inside the try ends the
                // whole update with code 6. There is no retry.
                e.printStackTrace();
                DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
                UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
                updateDeviceSoftWareCallback.onUpdateAbnormal(6);
            }
        } else {
            // A local CRC mismatch reports code 4 and never writes to the printer.
            DebugLogger.log("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳：" + UpdateStateHolder.getInstance().isHeartbeatEnabled());
            updateDeviceSoftWareCallback.onUpdateAbnormal(4);
            UpdateStateHolder.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * 解析是否发回成功进度数据
     */
    public final int checkProgressResponse(byte[] recvData, int dataLength, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // 生成了与下位机校验码进行对比
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(new byte[]{recvData[2], recvData[3], recvData[4], recvData[5], recvData[6]});

        // The frame layout is: bytes 0-1 are 0x55, byte 2 is the progress tag, bytes 3-4 are the
        // packet count, bytes 7-10 must equal the check generated from bytes 2-6, and bytes 11-12
        // are 0xAA. recvData must hold at least 13 bytes, because indexes up to 12 are read.
        if ((recvData[0] == 0x55)
                && (recvData[1] == 0x55)
                && (recvData[2] == CommandConstants.FIRMWARE_PROGRESS)
                && (recvData[11] == (byte) 0xAA)
                && (recvData[12] == (byte) 0xAA)
                && (recvData[7] == crc[0])
                && (recvData[8] == crc[1])
                && (recvData[9] == crc[2])
                && (recvData[10] == crc[3])) {
            // The packet count is byte 3 times 256 plus byte 4. For example, bytes 0x01 and 0x2C
            // give 1*256+44 = 300 packets.
            int receivedPackets = ByteUtil.byte2int(recvData[3]) * 256 + ByteUtil.byte2int(recvData[4]);
            // Each acknowledged packet counts as 200 image bytes, so 300 packets give 60000 bytes.
            int sendNum = receivedPackets * 200;
            // With 60000 bytes sent against a 120000-byte image, this gives 0.5, which becomes 50
            // below.
            double progress = (double) Math.min(sendNum, dataLength) / dataLength;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(progress);
            // This truncates rather than rounds, so 0.999 becomes 99. The last packet counts as
            // a full 200 bytes, so the count is capped at the image length: 5 packets against
            // 950 bytes give 100.
            int progressInt = (int) (progress * 100);

            // Only a change is reported. A repeated percent, or 0% right after the reset in
            // setUpdateFirmwareRequest, produces no onUpgradeProgress call.
            if (this.progress != progressInt) {
                this.progress = progressInt;
                updateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progressInt));
            }
            // Returns 1 once the counted bytes reach the image length. For example, 600 packets *
            // 200 = 120000 >= 120000 returns 1, while 599 packets return 0.
            if (sendNum >= dataLength) {
                return 1;
            } else {
                return 0;
            }
        } else {
            // Returns -1 if any header, tag, check or trailer byte differs. The caller treats this
            // as a communication failure.
            return -1;
        }
    }

    /**
     * 设置蓝牙设备音量
     *
     * @param voice                 蓝牙设备音量
     * @param outputStream          输出流
     * @param inputStream           输入流
     * @return code
     */
    @Override
    public int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // The volume is passed on with no range check here, and the sender's result code is
        // returned unchanged.
        return DataSend.setBluetoothVoiceSend(voice, outputStream, inputStream);
    }

    /**
     * 设置设备音量
     *
     * @param voice          设备音量
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @return code
     */
    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // As with the Bluetooth volume, there is no range check here, and DataSend's result code
        // is returned as is.
        return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
    }

    /**
     * 设置打印机语言
     *
     * @param language        打印机语言
     * @param outputStream    输出流
     * @param inputStream     输入流
     * @param callback        设置打印机语言
     * @return code
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Language setting is not supported here: it always returns -3 and writes nothing.
        return -3;
    }

    /**
     * 设置打印机归零
     *
     * @param outputStream       输出流
     * @param inputStream        输入流
     * @param callback          添加有打印机归零的命令
     * @return code
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Takes no parameters of its own, and returns the sender's code directly.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * 设置打印机自动关机时长
     *
     * @param autoShutDownTimeMinutes 打印机自动关机时长(1-4)
     * @param outputStream            输出流
     * @param inputStream             输入流
     * @param callback                设置打印机自动关机时长
     * @return code
     */
    @Override
    public int setPrinterAutoShutDownTime(int autoShutDownTimeMinutes, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only 1 to 4 inclusive is accepted. For example, 0 or 5 returns -3 and nothing is sent.
        if (autoShutDownTimeMinutes > 4 || autoShutDownTimeMinutes < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutDownTimeMinutes, outputStream, inputStream, callback, false);
    }

    /**
     * 设置打印机浓度
     *
     * @param hardwareVersion      硬件版本
     * @param density              浓度级
     * @param outputStream         输出流
     * @param inputStream          输入流
     * @param callback             设置浓度的命令
     * @return code
     */
    @Override
    public int setPrinterDensity(String hardwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density must be from -2 to 5 inclusive (eight levels), so -3 or 6 returns -3. The
        // hardwareVersion argument is not used.
        if (density > 5 || density < -2) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    /**
     * 设置打印机防伪等级
     *
     * @param antiLevel        防伪等级
     * @param outputStream     输出流
     * @param inputStream      输入流
     * @param callback         设置打印机防伪等级
     * @return code
     */
    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Anti-counterfeit level is not supported: it always returns -3 without writing.
        return -3;
    }

    /**
     * 设置标签材质
     *
     * @param labelMaterial        纸张材质
     * @param outputStream         输出流
     * @param inputStream          输入流
     * @param callback             设置标签材质
     * @return code
     */
    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Label material is not supported: it always returns -3 without writing.
        return -3;
    }

    /**
     * 设置标签纸标签校准数据
     *
     * @param positioningCalibration        标签校准的偏移值
     * @param outputStream            输出流
     * @param inputStream             输入流
     * @param callback                      设置标签校准的命令
     * @return code
     */
    @Override
    public int setPositioningCalibration(int positioningCalibration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The calibration offset is passed on as is, with no range check here.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibration, outputStream, inputStream, callback, false);
    }

    /**
     * 设置打印模式
     *
     * @param printMode          打印模式
     * @param outputStream       输出流
     * @param inputStream        输入流
     * @param callback          设置打印模式
     * @return code
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only print mode 1 is accepted. It returns 0 (success) without sending anything, and
        // every other mode returns -3.
        if (printMode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * 设置音量大小
     *
     * @param volume        音量
     * @param outputStream  输出流
     * @param inputStream   输入流
     * @param callback      设置音量大小
     * @return code
     */
    @Override
    public int setVolumeLevel(int volume, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Volume level is not supported: it always returns -3 and writes nothing.
        return -3;
    }

    /**
     * 设置打印速度
     *
     * @param speed          速度参数
     * @param outputStream       输出流
     * @param inputStream        输入流
     * @param callback            设置打印速度
     * @return code
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print speed is not supported: it always returns -3 and writes nothing.
        return -3;
    }

    /**
     * 一键配网：这类打印机不支持，返回-3，不发送数据
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }
}
