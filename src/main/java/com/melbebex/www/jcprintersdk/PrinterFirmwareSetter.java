/*
 * Sets printer options and runs a firmware update over the given streams. Most setters pass their
 * value straight to a DataSend call, and some check a range first or return -3 or 0 without
 * sending anything. setUpdateFirmwareRequest resets the shared state and starts an UpdateThread.
 * That thread calls runFirmwareUpdate, then verifyUpdateAck, then sendFirmwareData, and parseSeq
 * reads each progress frame the printer sends and reports through the callback. The static
 * cancelRequested flag and the lastProgress field are shared between the caller's thread and the
 * update thread. Every ending of this chain that the code handles marks UpdateStateHolder idle.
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

public class PrinterFirmwareSetter implements PrinterInfoSetter {
    /**
     * The flag is static, so a cancel request reaches whichever update thread is running, across
     * all instances. setUpdateFirmwareRequest clears it before each run's thread starts.
     */
    public static volatile boolean cancelRequested = false;

    @Override
    public int setDeviceVoice(int val,OutputStream outputStream, InputStream inputStream) {
        return DataSend.setDeviceVoiceSend(val, outputStream, inputStream);
    }

    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // softwareVersion is not passed on, and only the label type reaches DataSend.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int mmOffset,OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(mmOffset, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int level, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // A level outside 1 to 4 returns -3 without sending anything.
        if (level >4 || level<1){
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(level, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String hardwareVersion,int curDensity, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // Density must be in the range 1 to 5, otherwise -3 is returned. hardwareVersion is not used.
        if (curDensity >5 || curDensity <1){
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(curDensity, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public void setUpdateFirmwareRequest(String firmwareVersion, String fileName, String dirPath, byte[] srcData, String crc,
                                       OutputStream outputStream, InputStream inputStream,UpDateDeviceSoftWareCallback callback) {
        // Both resets must happen before the thread starts. Resetting lastProgress lets the new
        // run report a percent equal to the old run's last one. Clearing cancelRequested stops an
        // earlier cancel from ending this run at its first check. The method returns at once, and
        // results arrive only through callback on the update thread.
        lastProgress = 0;
        cancelRequested = false;
        new UpdateThread(firmwareVersion,fileName, dirPath,srcData,crc,outputStream,inputStream,callback).start();
    }

    @Override
    public int setPrinterSpeed(int speedMode, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // Settings not supported here return -3 without contacting the printer. The same holds for
        // language, label material and Bluetooth network.
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // Only mode 1 is accepted, and it returns 0 without sending a command.
        if (printMode ==1){
            return 0;
        }
        return -3;
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerAntiSetterSend(antiLevel, outputStream, inputStream, callback);
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns 0 whatever the level, and sends nothing.
        return 0;
    }

    @Override
    public int setBluetoothDistributionNetwork(String deviceName,String wifiPwd,OutputStream outputStream, InputStream inputStream,Callback callback) {
        return -3;
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    @Override
    public void setMainControlPanelUpgrade(String firmwareVersion, String fileName, String dirPath, byte[] srcData, String crc,
                                                   OutputStream outputStream, InputStream inputStream,UpDateDeviceSoftWareCallback callback) {
        // Reports code 2 at once on the caller's thread and does not touch UpdateStateHolder.
        callback.onUpdateAbnormal(2);
    }

    @Override
    public int setBluetoothVoice(int voiceLevel, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(voiceLevel, outputStream, inputStream);
    }

    @Override
    public void cancelUpdateFirmwareRequest(){
        // This only sets the flag. The update sees it in verifyUpdateAck before the header is
        // sent, or at the top of each pass of the transfer loop. A wait already under way runs to
        // its end first.
        cancelRequested = true;
    }
    /**
     * This is a non-static inner class, so run() works on the enclosing instance and shares its
     * lastProgress.
     */
    public class UpdateThread extends Thread {
        public final String firmwareVersion;
        public final String fileName;
        public final String dirPath;
        public final String crc;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public byte[] srcData;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateThread(String firmwareVersion, String fileName, String dirPath, byte[] srcData, String crc,
                            OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback){
            this.firmwareVersion = firmwareVersion;
            this.fileName = fileName;
            this.dirPath = dirPath;
            this.srcData = srcData;
            this.crc = crc;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }
        @Override
        public void run() {
            // Thread.run without a Runnable does nothing, so all of the work happens in the next
            // call.
            super.run();
            runFirmwareUpdate(firmwareVersion, fileName, dirPath, srcData, crc, outputStream, inputStream,callback);
        }
    }
    /**
     * Holds the last whole percent sent to onUpgradeProgress, so parseSeq reports only changes.
     * The update thread writes it, and setUpdateFirmwareRequest resets it.
     */
    public int lastProgress = 0;
    public final void runFirmwareUpdate(String firmwareVersion, String fileName, String dirPath, byte[] srcData, String crc,
                                           OutputStream outputStream, InputStream inputStream,UpDateDeviceSoftWareCallback callback) {
        // A null image ends with code 4 before anything is written. So does a null header
        // instruction for firmwareVersion.
        if(srcData == null){
            UpdateStateHolder.getInstance().setIdle(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        //头指令
        byte[] updateInstruction = DataGenerator.generateUpdateFirmwareInstruction(false,firmwareVersion);
        if(updateInstruction == null){
            UpdateStateHolder.getInstance().setIdle(true);
            callback.onUpdateAbnormal(4);
            return;
        }

        // The rest of the update runs on this same thread. verifyUpdateAck calls sendFirmwareData
        // only after the printer accepts the header.
        verifyUpdateAck(crc,outputStream, inputStream,callback,srcData,updateInstruction);

    }
    /**
     * Sends the header instruction and chooses the next step from the reply bytes that DataSend
     * returns.
     */
    public final void verifyUpdateAck(String crc,OutputStream outputStream, InputStream inputStream,UpDateDeviceSoftWareCallback callback,byte[] srcData,byte[] updateInstruction) {
        // A cancel before the header is sent leaves the holder idle and calls no callback.
        if (cancelRequested) {
            UpdateStateHolder.getInstance().setIdle(true);
            return;
        }
        byte[] write;
        //发送升级信息通知
        write = DataSend.updateDeviceSoftwareVersionInstructionSend(updateInstruction,outputStream,inputStream);

        //判断是否收到
        byte[] check = DataGenerator.generateUpdateFirmwareInstructionCheck(0,false);
        // The reply is checked first against the accept pattern, built with 0. The pattern built
        // with 1 and UPDATE_REFUSED both give code 5. Any other reply, including no reply at all,
        // gives code 6.
        if (DataCheck.isContainData(write,check)){
            sendFirmwareData(crc,outputStream, inputStream,callback,srcData);
        }else {
            //拒绝升级
            if (DataCheck.isContainData(write,DataGenerator.generateUpdateFirmwareInstructionCheck(1,false))){
                UpdateStateHolder.getInstance().setIdle(true);
                callback.onUpdateAbnormal(5);
            }else if (DataCheck.isContainData(write, CommandConstants.UPDATE_REFUSED)) {
                UpdateStateHolder.getInstance().setIdle(true);
                callback.onUpdateAbnormal(5);
            }else {
                LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
                UpdateStateHolder.getInstance().setIdle(true);
                callback.onUpdateAbnormal(6);
            }
        }
    }

    /**
     * Runs the transfer after the header is accepted. It checks the CRC locally, then does the CRC
     * handshake, then sends packets at the offsets the printer asks for until it answers pass or
     * fail.
     */
    public final void sendFirmwareData(String crc,OutputStream outputStream, InputStream inputStream,UpDateDeviceSoftWareCallback callback,byte[] srcData) {

        //源数据长度
        int srcLength = srcData.length;

        //校验升级文件crc
        String crcBack = DataGenerator.generateCyclicRedundancyCheckValue(srcData);
        // crc has to be the CRC string of srcData, compared without regard to case. It is
        // also the value later sent to the printer, so a mismatch stops the update before anything
        // is written.
        if(!crc.equalsIgnoreCase(crcBack)){
            LogFileUtils.e("K1PrinterInfoSetter", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
            callback.onUpdateAbnormal(4);
            UpdateStateHolder.getInstance().setIdle(true);
            return;
        }
        try {

            //发送校验数据到打印机校验crc值
            byte[] readCrc = new byte[20];
            boolean crcResult = false;
            int numCRC = 0;
            //循环接收100次
            for (int time = 0; time < 100; time++) {
                // Each wait polls available() up to 100 times at 50 ms, about 5 seconds in all,
                // until a frame of FIRMWARE_FRAME_LENGTH bytes is buffered. An interrupt is
                // printed and polling goes on.
                if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                    numCRC = inputStream.available();
                    crcResult = true;
                    break;
                }
                //50ms
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //开始校验
            if (crcResult) {
                //=====一次性读取全部数据
                if (numCRC > 0) {
                    // The buffer is resized to everything available, so a reply longer than one
                    // frame is read in full. The frame checks below therefore see the whole reply.
                    readCrc = new byte[numCRC];
                }
                inputStream.read(readCrc);
                DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(readCrc));
                // The printer must first ask for the CRC. Any other reply at this point ends the
                // run with code 6.
                if (DataCheck.isContainData(readCrc, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.CRC_REQUEST))) {
                    //crc校验指令
                    DataSend.clearStream(inputStream, readCrc);
                    // The CRC sent here is the caller's crc string, which was matched against
                    // srcData above.
                    byte[] crcInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    DataSend.clearStream(inputStream, readCrc);
                    outputStream.write(crcInstruction);
                    DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(crcInstruction));

                    int numResult = 0;
                    boolean scfResult = false;
                    //=====收到信息后需要继续执行的动作
                    //循环接收100次
                    for (int time = 0; time < 100; time++) {
                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                            numResult = inputStream.available();
                            scfResult = true;
                            break;
                        }
                        //50ms
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (scfResult) {
                        //=====一次性读取全部数据
                        if (numResult > 0) {
                            readCrc = new byte[numResult];
                        }
                        inputStream.read(readCrc);
                        DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(readCrc));

                        // result is 0 while the transfer goes on. It becomes 1 when the printer
                        // confirms the image, 2 on cancel, 3 when a reply is missing or
                        // unparsable, and 4 when the printer reports a failed check. The loop ends
                        // on 1, 3 or 4, and on 2 through the break.
                        int result = 0;
                        do {
                            //强制退出
                            if(cancelRequested){
                                result = 2;
                                break;
                            }
                            //解析进度，判断是否发送结束、失败
                            int seqResult = parseSeq(readCrc,srcLength,callback);
                            switch (seqResult) {
                                case 0:
                                    // Flag 0 builds an ordinary data packet from the position held
                                    // in readCrc. The Byte list is copied into an array because
                                    // the stream writes only byte arrays.
                                    List<Byte> sendData = DataGenerator.generateSendInstructionWithCrc(readCrc,0,srcData,srcLength);
                                    byte[] write0;
                                    write0 = new byte[sendData.size()];
                                    for (int i1 = 0; i1 < write0.length; i1 ++){
                                        write0[i1] = sendData.get(i1);
                                    }
                                    //发送前清空输入流
                                    DataSend.clearStream(inputStream, readCrc);
                                    //发送指令
                                    outputStream.write(write0);
                                    DebugLogger.log("K1PrinterInfoSetter","sendUpdate0","SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(write0));
                                    //发送后直接判断
                                    boolean sendResult = false;
                                    //循环接收100次
                                    for (int time = 0; time < 100; time++) {
                                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                            sendResult = true;
                                            break;
                                        }
                                        //50ms
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(sendResult){
                                        // This reads into the existing buffer without resizing it,
                                        // once a whole frame is in. Bytes beyond its length are
                                        // left unread.
                                        inputStream.read(readCrc);
                                        DebugLogger.log("K1PrinterInfoSetter","sendUpdate0","SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(readCrc));
                                    }else{
                                        //未收到打印机数据，按通讯异常退出
                                        result = 3;
                                    }
                                    break;
                                case 1:
                                    //发送的crc
                                    sendData = DataGenerator.generateSendInstructionWithCrc(readCrc,1,srcData,srcLength);
                                    write0 = new byte[sendData.size()];
                                    for (int i1 = 0; i1 < write0.length; i1 ++){
                                        write0[i1] = sendData.get(i1);
                                    }
                                    DataSend.clearStream(inputStream, readCrc);
                                    outputStream.write(write0);
                                    DebugLogger.log("K1PrinterInfoSetter","sendUpdate1","SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(write0));
                                    //发送后直接判断
                                    boolean crcBackResult = false;
                                    //循环接收100次
                                    for (int time = 0; time < 100; time++) {
                                        if (inputStream.available() >= CommandConstants.FIRMWARE_FRAME_LENGTH) {
                                            crcBackResult = true;
                                            break;
                                        }
                                        //50ms
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(crcBackResult){
                                        inputStream.read(readCrc);
                                        DebugLogger.log("K1PrinterInfoSetter","sendUpdate1","SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(readCrc));
                                        //判断返回值 校验通过，进行校验，成功退出。否则继续发送
                                        byte[] checkPassed = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.FIRMWARE_CHECK_PASSED);
                                        // A pass frame triggers the confirm frame and ends the
                                        // loop with success. A fail frame ends it with code 4. Any
                                        // other reply leaves result at 0, so the next pass gives
                                        // that reply to parseSeq.
                                        if (DataCheck.isContainData(readCrc, checkPassed)) {
                                            DataSend.clearStream(inputStream, readCrc);
                                            //打印机校验crc
                                            byte[] checkConfirm = DataGenerator.generateCyclicRedundancyCheck(CommandConstants.FIRMWARE_CHECK_CONFIRM);
                                            outputStream.write(checkConfirm);
                                            //设置为成功
                                            result = 1;
                                        }else if(DataCheck.isContainData(readCrc, DataGenerator.generateCyclicRedundancyCheck(CommandConstants.FIRMWARE_CHECK_FAILED))){
                                            //设置为失败
                                            result = 4;
                                        }
                                    }else{
                                        //未收到打印机数据，按通讯异常退出
                                        result = 3;
                                    }
                                    break;
                                default:
                                    //校验失败，退出
                                    result = 3;
                                    break;
                            }
                        } while (result != 1 && result != 3 && result != 4);
                ////~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~循环校验~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                        if (result == 1) {
                            //升级成功
                            UpdateStateHolder.getInstance().setIdle(true);
                            // Success marks the holder idle before onUpgradeSuccess is called. A
                            // cancel returns idle with no callback. A result of 3 reports code 6.
                            callback.onUpgradeSuccess();
                            return;
                        } else if (result == 4) {
                            //固件校验失败
                            DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-固件校验失败是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
                            callback.onUpdateAbnormal(4);
                            UpdateStateHolder.getInstance().setIdle(true);
                            return;
                        } else if(result == 2) {
                            //被退出
                            UpdateStateHolder.getInstance().setIdle(true);
                            return;
                        }else{
                            //发送数据异常
                            DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
                            callback.onUpdateAbnormal(6);
                            UpdateStateHolder.getInstance().setIdle(true);
                            return;
                        }
                    }else {
                        //未收到打印机数据
                        DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
                        UpdateStateHolder.getInstance().setIdle(true);
                        callback.onUpdateAbnormal(6);
                        return;
                    }

                } else {
                    //打印机crc校验返回失败
                    DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-打印机crc校验失败是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
                    callback.onUpdateAbnormal(6);
                    UpdateStateHolder.getInstance().setIdle(true);
                    return;
                }
            }else {
                //等待打印机数据超时退出
                DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
                UpdateStateHolder.getInstance().setIdle(true);
                callback.onUpdateAbnormal(6);
                return;
            }
        } catch (IOException e) {
            // An IOException from available, read or write ends the run with code 6. Exceptions of
            // other kinds are not caught here.
            e.printStackTrace();
            DebugLogger.log("K1PrinterInfoSetter","sendUpdate","SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳："+ UpdateStateHolder.getInstance().getHeartbeat());
            UpdateStateHolder.getInstance().setIdle(true);
            callback.onUpdateAbnormal(6);
        }
    }
    //解析进度，判断是否发送结束、失败
    public final int parseSeq(byte[] readCrc,int srcLength,UpDateDeviceSoftWareCallback callback){
        //检验CRC值
        byte[] data = DataGenerator.generateCyclicRedundancyCheckInstruction(new byte[]{readCrc[2], readCrc[3],readCrc[4], readCrc[5], readCrc[6]});
        if((readCrc[0] == (byte) 0x55 && readCrc[1] == (byte) 0x55 && readCrc[2] == CommandConstants.FIRMWARE_PROGRESS
                && readCrc[11] == (byte) 0xAA && readCrc[12] == (byte) 0xAA) && (readCrc[7] == data[0]) && (readCrc[8] == data[1]) && (readCrc[9] == data[2]) && (readCrc[10] == data[3])){
            //获取进度
            int numLast = ByteUtil.byte2int(readCrc[3]) * 256 + ByteUtil.byte2int(readCrc[4]);
            int currPacket = numLast * 200;
            double per = (double) Math.min(currPacket, srcLength) / srcLength;
            DecimalFormat df = new DecimalFormat("#.00");
            String p = df.format(per);
            // The percent is truncated, so 0.999 reports 99. It is sent only when it differs from
            // lastProgress.
            int pr = (int) (per * 100);
            if(lastProgress != pr) {
                lastProgress = pr;
                callback.onUpgradeProgress(String.valueOf(pr));
            }
            if(currPacket < srcLength){
                return 0;
            }else{
                return 1;
            }
        }else{
            //返回校验错误
            return -1;
        }
    }
}
