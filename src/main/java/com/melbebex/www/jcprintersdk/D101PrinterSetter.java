/*
 * Runs a firmware upgrade over a pair of byte streams and sends a few printer settings, on top of
 * D11PrinterInfoSetter. dispatchFirmwareUpdate clears the cancel flag and rejects missing input
 * before handing off to the inherited handshake. sendFirmwareDataWithCrc checks the caller's CRC
 * against the firmware, waits for a ready frame and sends the CRC; it then loops, passing each
 * printer frame to parseCrcResponse, which decides whether a data packet or the final packet is
 * written next. mCancelUpgrade and lastPercent are inherited state shared by these calls, and each
 * early return or outcome sets the shared upgrade state holder to true. The setters check argument
 * ranges, return -3 when one is out of range, and otherwise delegate to DataSend.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Overrides the parent's firmware upgrade steps and three setting commands; only the protocol
 * version is passed up, and setLabelType reads it back as protocolVersion.
 */
public class D101PrinterSetter extends D11PrinterInfoSetter {
    public D101PrinterSetter(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public void dispatchFirmwareUpdate(String firmwareVersion, String printerSoftwareVersion, String printerSoftwareAddVersion, byte[] firmwareData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reset first so that a cancel request left over from an earlier upgrade cannot stop this
        // one in its first loop pass.
        mCancelUpgrade = false;
        // Code 4 is used for bad input or a device-reported failure, code 6 for communication
        // failures; the shared state is set to true on every early return.
        if (firmwareData == null) {
            callback.onUpdateAbnormal(4);
            UpdateStateHolder.sharedInstance().setState(true);
            return;
        }

        byte[] instruction = DataGenerator.generateUpdateFirmwareInstruction(false, firmwareVersion);
        if (instruction == null) {
            callback.onUpdateAbnormal(4);
            UpdateStateHolder.sharedInstance().setState(true);
            return;
        }

        // Only reached with non-null firmware and a built instruction.
        performUpdateHandshakeWithCrc(crc, outputStream, inputStream, callback, firmwareData, instruction);
    }

    @Override
    public int parseCrcResponse(byte[] returnContentArray, int length, UpDateDeviceSoftWareCallback callback) {
        // The reply is searched for its header rather than read from index 0, so leading bytes
        // before the frame are tolerated. Any index outside the array throws and is caught below,
        // giving -1.
        int startIndex = indexOfBytes(returnContentArray, new byte[]{0x55, 0x55, CommandConstants.FIRMWARE_PROGRESS});
        try {
            // The frame is 13 bytes from startIndex: 0x55 0x55, the progress command, two count
            // bytes and two more bytes (offsets 2 to 6), four check bytes (7 to 10) and 0xAA 0xAA.
            // Offsets 2 to 6 are the input to the check.
            byte[] needCheckData = new byte[5];
            needCheckData[0] = returnContentArray[startIndex + 2];
            needCheckData[1] = returnContentArray[startIndex + 3];
            needCheckData[2] = returnContentArray[startIndex + 4];
            needCheckData[3] = returnContentArray[startIndex + 5];
            needCheckData[4] = returnContentArray[startIndex + 6];

            byte[] checkedData = DataGenerator.generateCyclicRedundancyCheckInstruction(needCheckData);

            DebugLogger.log("D101PrinterInfoSetter", "needCheckData", "result:" + ByteUtil.toHexLog(needCheckData));
            DebugLogger.log("D101PrinterInfoSetter", "checkedData", "result:" + ByteUtil.toHexLog(checkedData));

            // The frame is accepted only when both markers match and the first four generated
            // check bytes equal offsets 7 to 10.
            boolean valid = returnContentArray[startIndex] == (byte) 0x55
                    && returnContentArray[startIndex + 1] == (byte) 0x55
                    && returnContentArray[startIndex + 2] == CommandConstants.FIRMWARE_PROGRESS
                    && returnContentArray[startIndex + 11] == (byte) 0xAA
                    && returnContentArray[startIndex + 12] == (byte) 0xAA
                    && returnContentArray[startIndex + 7] == checkedData[0]
                    && returnContentArray[startIndex + 8] == checkedData[1]
                    && returnContentArray[startIndex + 9] == checkedData[2]
                    && returnContentArray[startIndex + 10] == checkedData[3];

            // -1 means an unusable frame; the caller retries reading before treating it as a
            // failure.
            if (!valid) {
                DebugLogger.log("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1");
                return -1;
            }

            // Offsets 3 and 4 form a big-endian count of 200-byte units. For example, 0x00 0x05
            // gives 5 * 200 = 1000 bytes acknowledged so far.
            int packetLength = (ByteUtil.byte2int(returnContentArray[startIndex + 3]) * 256
                    + ByteUtil.byte2int(returnContentArray[startIndex + 4])) * 200;

            // Progress as a percentage of the firmware length. For example, 1000 of 4000 bytes
            // gives fraction = 0.25 and percent = 25. It is reported only when the value changes,
            // to avoid repeated callbacks.
            double fraction = (Math.min(packetLength, length) * 1.0) / length;
            new DecimalFormat("#.00").format(fraction);
            int percent = (int) (fraction * 100);
            // Compared with the inherited lastPercent, so the callback fires only when the
            // whole-number percentage moves on. When length is 0 the fraction is 0.0/0.0, which is
            // NaN, and casts to percent 0.
            if (lastPercent != percent) {
                lastPercent = percent;
                callback.onUpgradeProgress(String.valueOf(percent));
            }

            // 0 (more data due) while fewer bytes than the firmware length are acknowledged, 1
            // (send the final packet) once the count reaches or passes it. With 1000 of 4000 bytes
            // the result is 0; with a count of 20 units (4000 bytes) it is 1.
            int result = packetLength < length ? 0 : 1;
            DebugLogger.log("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + result);
            return result;
        } catch (Exception e) {
            DebugLogger.log("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1");
        }
        return -1;
    }

    @Override
    public void sendFirmwareDataWithCrc(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] returnContentArray) {
        int binLength = firmwareData.length;
        // A mismatch between the caller's CRC and the one computed from the firmware bytes ends
        // the upgrade with code 4 before anything is written.
        String deviceSoftWareCrc = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        if (!crc.equalsIgnoreCase(deviceSoftWareCrc)) {
            callback.onUpdateAbnormal(4);
            UpdateStateHolder.sharedInstance().setState(true);
            return;
        }

        int resultState = 0;
        try {
            // Stale bytes are drained so the first frame read is the printer's reply.
            DataSend.clearStream(inputStream, returnContentArray);
            boolean available = false;
            // Polls up to 100 times at 50 ms, about 5 seconds, until a full frame's worth of bytes
            // is buffered; the same pattern is repeated after each write below.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                    available = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (available) {
                inputStream.read(returnContentArray);
                DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(returnContentArray));
                // Only a frame containing the generated ready response lets the CRC be sent; any
                // other reply ends with code 6.
                if (DataCheck.isContainData(returnContentArray, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_READY_RESPONSE))) {
                    // 向打印机发送设备软件CRC
                    DataSend.clearStream(inputStream, returnContentArray);
                    byte[] instructionDeviceSoftWareCrc = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    // Draining right before the write keeps leftover bytes from being taken as the
                    // reply to this packet.
                    DataSend.clearStream(inputStream, returnContentArray);
                    outputStream.write(instructionDeviceSoftWareCrc);
                    DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(instructionDeviceSoftWareCrc));
                    // 等待设备接收
                    available = false;
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                            available = true;
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (available) {
                        inputStream.read(returnContentArray);
                        // Sends the CRC packet a second time and waits about 1 second. If it reads
                        // a reply, that reply overwrites the buffer the loop parses first.
                        sendCrcAndAwaitAck(returnContentArray, crc, outputStream, inputStream);
                        DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(returnContentArray));

                        // 1: success, 2: cancelled, 3: communication error, 4: device reported failure
                        do {
                            // Checked once per pass, so a cancel takes effect only between
                            // packets. It leaves the loop with state 2, which reports nothing to
                            // the callback.
                            if (mCancelUpgrade) {
                                resultState = 2;
                                break;
                            }

                            // parseCrcResponse also reports progress through the callback, so
                            // every parsed frame may produce a progress update.
                            int crcResult = parseCrcResponse(returnContentArray, binLength, callback);

                            // Up to 5 further frames are read, each after a wait of about 1
                            // second, before giving up. If all stay invalid, no case below matches
                            // and the pass ends with state 3.
                            if (crcResult == -1) {
                                for (int i = 0; i < 5; i++) {
                                    if (waitForData(inputStream)) {
                                        inputStream.read(returnContentArray);
                                        crcResult = parseCrcResponse(returnContentArray, binLength, callback);
                                        if (crcResult != -1) {
                                            break;
                                        }
                                    }
                                }
                            }

                            switch (crcResult) {
                                case 0: // PART
                                    // The next packet is built from the device's progress frame
                                    // with mode 0, so the frame decides which slice of the
                                    // firmware is sent.
                                    List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(returnContentArray, 0, firmwareData, binLength);
                                    int len = byteList.size();
                                    byte[] sendPacket = new byte[len];
                                    for (int i = 0; i < len; i++) {
                                        sendPacket[i] = byteList.get(i);
                                    }

                                    DataSend.clearStream(inputStream, returnContentArray);
                                    outputStream.write(sendPacket);
                                    DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendPacket));

                                    available = false;
                                    for (int i = 0; i < 100; i++) {
                                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                            available = true;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (available) {
                                        inputStream.read(returnContentArray);
                                        DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(returnContentArray));
                                        // continue jumps to the loop condition; resultState is
                                        // still 0 there, so the next pass parses the frame just
                                        // read.
                                        continue;
                                    }
                                    // Leaves only the switch, so a missing reply falls through to
                                    // state 3.
                                    break;

                                case 1: // END
                                    // Mode 1 builds the closing packet after the device reports
                                    // that all bytes arrived.
                                    List<Byte> byteList2 = DataGenerator.generateSendInstructionWithCrc(returnContentArray, 1, firmwareData, binLength);
                                    len = byteList2.size();
                                    byte[] sendPacket2 = new byte[len];
                                    for (int i = 0; i < len; i++) {
                                        sendPacket2[i] = byteList2.get(i);
                                    }
                                    DataSend.clearStream(inputStream, returnContentArray);
                                    outputStream.write(sendPacket2);
                                    DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(sendPacket2));

                                    available = false;
                                    for (int i = 0; i < 100; i++) {
                                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                            available = true;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (available) {
                                        inputStream.read(returnContentArray);
                                        DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(returnContentArray));
                                        // On the completion response a final acknowledgement is
                                        // written and state 1 ends the loop.
                                        if (DataCheck.isContainData(returnContentArray, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_COMPLETE_RESPONSE))) {
                                            DataSend.clearStream(inputStream, returnContentArray);
                                            byte[] finalAck = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_COMPLETE_ACK);
                                            outputStream.write(finalAck);
                                            resultState = 1;
                                        } else if (DataCheck.isContainData(returnContentArray, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.UPGRADE_FAILED_RESPONSE))) {
                                            resultState = 4;
                                        }
                                        // If the reply is neither completion nor failure,
                                        // resultState stays 0 and the loop parses this frame again
                                        // as a progress frame.
                                        continue;
                                    }
                                    break;
                            }

                            // Reached when a case's reply never came or the frame stayed invalid
                            // after the retries; it marks a communication failure.
                            resultState = 3;
                        } while (resultState != 1 && resultState != 3 && resultState != 4);
                        // Each outcome sets the shared upgrade state to true; success and failures
                        // also notify the callback.
                        switch (resultState) {
                            case 1:
                                callback.onUpgradeSuccess();
                                UpdateStateHolder.sharedInstance().setState(true);
                                break;

                            // A cancelled upgrade only resets the shared state and sends no
                            // callback.
                            case 2:
                                UpdateStateHolder.sharedInstance().setState(true);
                                break;

                            case 3:
                                callback.onUpdateAbnormal(6);
                                UpdateStateHolder.sharedInstance().setState(true);
                                break;

                            // Only state 4 reaches this branch, since the loop exits only with
                            // state 1, 2, 3 or 4.
                            default:
                                callback.onUpdateAbnormal(4);
                                UpdateStateHolder.sharedInstance().setState(true);
                                return;
                        }
                    } else {
                        callback.onUpdateAbnormal(6);
                        UpdateStateHolder.sharedInstance().setState(true);
                    }
                } else {
                    callback.onUpdateAbnormal(6);
                    UpdateStateHolder.sharedInstance().setState(true);
                }
            } else {
                callback.onUpdateAbnormal(6);
                UpdateStateHolder.sharedInstance().setState(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            UpdateStateHolder.sharedInstance().setState(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            UpdateStateHolder.sharedInstance().setState(true);
        }
    }

    /**
     * Below protocol version 2, only label types 1 and 5 are accepted. Any other type returns
     * -3 without sending anything to the printer.
     */
    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // From protocol version 2 up, any label type is passed on to DataSend without checking.
        if (protocolVersion < 2) {
            if (labelType != 1
                    && labelType != 5) {
                return -3;
            }
        }

        // The result of the DataSend call is returned to the caller as is.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    /**
     * Calibration accepts only label types 1 and 5, whatever the protocol version.
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (labelType != 1
                && labelType != 5) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String hardwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepted densities are -2 to 3 inclusive; for example, 4 or -3 returns -3 without
        // writing anything.
        if (density < -2 || density > 3) {
            return -3;
        }

        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }

    public final boolean sendCrcAndAwaitAck(byte[] returnContentArray,
                                            String crc,
                                            OutputStream outputStream,
                                            InputStream inputStream) {
        byte[] crcPacket = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
        // With one attempt the loop body runs once, so the packet is written a single time.
        int attempts = 1;

        for (int i = 0; i < attempts; i++) {
            try {
                // 发送 CRC 数据包
                DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                        "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crcPacket));
                outputStream.write(crcPacket);

                // 等待设备确认
                if (waitForData(inputStream)) {
                    inputStream.read(returnContentArray);
                    DebugLogger.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck",
                            "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(returnContentArray));

                    // 判断设备是否确认 CRC
                    if (returnContentArray[0] == 0x55 &&
                            returnContentArray[1] == 0x55 &&
                            returnContentArray[2] == CommandConstants.FIRMWARE_PROGRESS) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return false;
    }

    /**
     * Polls for up to about 1 second (100 x 10 ms) for a whole frame. SystemClock.sleep does not
     * throw InterruptedException, so no catch is needed here.
     */
    public static boolean waitForData(InputStream inputStream) throws IOException {
        for (int i = 0; i < 100; i++) {
            // Only the buffered byte count is checked, not the content, so the caller still has to
            // check the frame it reads.
            if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) return true;
            SystemClock.sleep(10);
        }
        return false;
    }
}
