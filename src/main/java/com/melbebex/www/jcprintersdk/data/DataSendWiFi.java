/*
 * Sends command frames to the printer over an output stream and waits on the paired input stream
 * for replies, retrying and matching each reply against expected byte patterns. The public
 * *InstructionSend and getter methods build a command through InstructionSetWiFi or a data
 * generator, allocate a small receive buffer and pass both to one of the repeatRequest... helpers,
 * turning an IOException into a fallback value. Every helper holds DataSend.sendDataLock for its
 * whole exchange, so commands from this class and from DataSend do not interleave on the streams.
 * A typical attempt clears stale input with clearCacheStream, writes the command, polls
 * available() every 10 ms up to TIME_OUT times, reads once into the buffer, and then handles
 * battery or error replies before testing the success pattern. The volatile sCancelJob flag,
 * shared across threads, decides whether print-stage error replies are handled with or without the
 * PrintCallback.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机数据的组合和校验
 */

public class DataSendWiFi {

    /**
     * Log tag passed to LogFileUtils.e by the print-stage and history helpers, so their trace
     * lines can be filtered together.
     */
    private static final String TAG = "DataSendWiFi";

    /**
     * Number of 10 ms polls a helper makes while waiting for the first reply byte, so one attempt
     * waits at most 50 × 10 ms = 500 ms before it counts as a timeout.
     */
    private static final int TIME_OUT = 50;
    /**
     * Default retry count for most requests, here and in DataSend. Total worst-case wait is about
     * 10 × 0.5 s = 5 s.
     */
    static int sRepeatRequestCounts = 10;
    /**
     * Read on every print-stage reply and volatile so a change made on another thread is seen at
     * once: while true, error replies go to DataProcessWifi.exceptionHanding without the
     * PrintCallback, so a cancelled job still ends with -3 but the callback is not passed along.
     */
    public static volatile boolean sCancelJob = false;

    /**
     * 清空缓存数组
     */
    static void clearCache(byte[] rxData) {
        // Zeroes the whole buffer in place. Callers do this after a reply that matched nothing,
        // because the next InputStream.read only overwrites as many bytes as it reads, and bytes
        // left over from the old reply could otherwise satisfy the pattern check on the next
        // attempt.
        int length = rxData.length;
        for (int i = 0; i < length; i++) {
            rxData[i] = 0;
        }
    }

    /**
     * 清空缓冲流，若读出的是完整的数据包则保留在缓存数组中
     */
    public static void clearCacheStream(InputStream mInputStream, byte[] rxData) throws IOException {
        // Makes at most one read, of at most rxData.length bytes, so a backlog longer than the
        // buffer stays in the stream and is picked up by the caller's next read rather than
        // discarded here.
        int length = rxData.length;
        if (mInputStream.available() > 0) {
            mInputStream.read(rxData);
            // A chunk in which both the frame head pair and the frame end pair are found is
            // treated as a whole packet and left in rxData; the caller's next read then overwrites
            // it from index 0.
            byte[] head = {CommandConstants.HEAD_FIRST_BYTE, CommandConstants.HEAD_SECOND_BYTE};
            byte[] tail = {InstructionSetWiFi.FRAME_END, InstructionSetWiFi.FRAME_END_TAIL};
            if (DataCheckWiFi.isContainData(rxData, head) && DataCheckWiFi.isContainData(rxData, tail)) {
                return;
            }
            // A partial or unrecognised chunk is discarded by zeroing, and when nothing is waiting
            // the buffer is zeroed too, so an attempt starts from a zeroed buffer unless a whole
            // packet was pending.
            for (int i = 0; i < length; i++) {
                rxData[i] = 0;
            }
        } else {
            for (int i = 0; i < length; i++) {
                rxData[i] = 0;
            }
        }
    }

    /**
     * 获取连接打印机返回的数据
     *
     * @param outStream output stream
     * @param inStream  input stream
     */
    public static byte[] getConnectData(OutputStream outStream, InputStream inStream) {
        // Sends the connect command and returns the first reply of any kind without checking it.
        // On a full timeout the helper returns the same buffer zeroed; on IOException this fresh
        // 20-byte buffer is returned instead.
        byte[] reply = new byte[20];
        try {
            reply = repeatRequestAndTimeoutProcessing(outStream, inStream, reply, InstructionSetWiFi.getInstance().connect());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reply;
    }

    /**
     * 打印类 查询打印机是否空闲
     *
     * @param mOutStream                     字节输出流
     * @param mInputStream                   字节输入流
     * @param callback                       连接回调
     * @param checkBattery 是否检查电量
     * @return 0 空闲, -2 忙碌, -1 超时或异常
     */
    public static int queryPrinterIsBusyInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //查询打印机是否空闲
        byte[] query = new byte[20];
        try {
            // Uses the int overload with the free reply as the success pattern and the busy reply
            // as the refusal pattern, which produces the documented codes: 0 free, -2 busy, -1
            // when every attempt times out or gets another reply. An IOException also gives -1.
            return repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, query, InstructionSetWiFi.getInstance().getPrinterQueryFree(),
                    InstructionSetWiFi.getInstance().getPrinterIsFree(), InstructionSetWiFi.getInstance().getPrinterIsBusy(), callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 打印机浓度设置类 - 发送返回
     */
    public static boolean printerDensitySetterInstructionSend(int density, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //发送设置打印机浓度的指令
        byte[] density_set = InstructionSetWiFi.getInstance().setInstructions(density);
        //用于接受打印机返回的数据
        byte[] density_set_return = new byte[20];
        try {
            // True only on the density success reply. A refusal ends the retries at once with
            // false, while any other reply is zeroed and the command resent, up to
            // sRepeatRequestCounts attempts of 500 ms each.
            return repeatRequestAndTimeoutWithRefuseProcessing(mOutStream, mInputStream, density_set_return, density_set, InstructionSetWiFi.getInstance().setPrinterDensitySuccess(), InstructionSetWiFi.getInstance().setPrinterDensityRefuse(), callback, checkBattery);    //boolean
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打印机自动关机时间设置类 - 发送返回
     */
    public static boolean printerAutoShutDownTimeSetterInstructionSend(int shutDownTime, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //发送设置打印机关机时间的指令
        byte[] shut_down_set = InstructionSetWiFi.getInstance().setShutDownTime(shutDownTime);
        //用于接受打印机返回的数据
        byte[] shut_down_set_return = new byte[20];
        try {
            // Goes through the boolean success-only overload, so there is no refusal check: every
            // non-success reply, including a refusal, is zeroed and the command resent until
            // sRepeatRequestCounts attempts are used up, then the false below is returned.
            return repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, shut_down_set_return, shut_down_set, InstructionSetWiFi.getInstance().setAutoShutDownTimeSuccess(), callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 打印机所使用的纸类型的类 - 发送返回
     *
     * @param labelType                      label type
     * @param mOutStream                     output stream
     * @param mInputStream                   input stream
     * @param callback                       连接回调
     * @param checkBattery 是否检查电量
     */
    public static boolean printerLabelSetterInstructionSend(int labelType, OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //发送设置打印机所使用纸的型号的指令
        byte[] label_set = InstructionSetWiFi.getInstance().settingLabelType(labelType);
        //用于接受打印机返回的数据
        byte[] label_set_return = new byte[20];
        try {
            // Same success and refusal handling as the density setter, with the label-type
            // patterns; timeout, refusal and IOException all end at false.
            return repeatRequestAndTimeoutWithRefuseProcessing(mOutStream, mInputStream, label_set_return, label_set,
                    InstructionSetWiFi.getInstance().setLabelTypeSuccess(),
                    InstructionSetWiFi.getInstance().setLabelTypeRefuse(), callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打印机标定设置 - 发送返回
     *
     * @param calibration  标定的类型
     * @param mOutStream   字节输出流
     * @param mInputStream 字节输入流
     */
    public static boolean printerLabelPositioningCalibrationSetterInstructionSend(int calibration, OutputStream mOutStream, InputStream mInputStream) {
        // Only the low byte of calibration is sent; for example 258 becomes type 2.
        byte type = (byte) calibration;
        // The low byte of 0xFFFFFF8F is 0x8F, equal to the command byte -114 (0x8E) xor the 0x01
        // that follows it, so after ipByte is folded in the checksum is ipByte ^ command ^ 0x01 ^
        // type, the same rule the history request frame uses. Example: type 2 gives 0x8F ^ 0x02 =
        // 0x8D before the ipByte step. Only the low byte survives the (byte) cast.
        int xor = 0xFFFFFF8F ^ (0xFF & type);
        xor ^= InstructionSetWiFi.getInstance().getIpByte();
        // Frame order: two header bytes, ipByte, the command byte, 0x01, the calibration type, the
        // checksum, then the two end bytes.
        byte[] calibration_commands = new byte[]{InstructionSetWiFi.FRAME_HEADER, InstructionSetWiFi.FRAME_HEADER_TAIL, InstructionSetWiFi.getInstance().getIpByte(), -114, 0x01, type, (byte) xor, InstructionSetWiFi.FRAME_END, InstructionSetWiFi.FRAME_END_TAIL};
        byte[] caliration_sign = new byte[30];
        try {
            // Resolves to the six-argument boolean overload, which ignores sRepeatRequestCounts
            // and TIME_OUT: 10 attempts of up to 500 polls × 10 ms = 5 s each, so a silent printer
            // keeps the lock for about 50 s before false.
            return repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, caliration_sign, calibration_commands,
                    InstructionSetWiFi.getInstance().calibrationSuccess(),
                    InstructionSetWiFi.getInstance().calibrationFail());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打印机恢复出厂设置 - 发送返回
     */
    public static boolean printerResetSetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //发送设置打印机恢复出厂设置的指令
        byte[] reset_set = InstructionSetWiFi.getInstance().setPrinterReset();
        //用于接受打印机返回的数据
        byte[] reset_set_return = new byte[20];
        try {
            // Same success and refusal handling as the density setter; with checkBattery set, each
            // reply is first handed to DataProcessWifi.electricityChangeProcess with the callback.
            return repeatRequestAndTimeoutWithRefuseProcessing(mOutStream, mInputStream, reset_set_return, reset_set, InstructionSetWiFi.getInstance().setResetSuccess(),
                    InstructionSetWiFi.getInstance().setResetRefuse(), callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * =================================================================================================================================
     * 打印类
     * =================================================================================================================================
     */


    /**
     * 打印开始 - 发送返回
     */
    public static int printStartInstructionSend(OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        byte[] printStart = InstructionSetWiFi.getInstance().startPrint();
        byte[] printStartReturn = new byte[30];
        try {
            // Returns the helper's codes unchanged: 0 allowed, -2 refused, -3 error reply, -4
            // printer busy, -1 when all attempts pass without one of these; an IOException also
            // gives -1.
            return repeatRequestAndTimeoutWithExceptionProcessing(mOutStream, mInputStream, callback, printStartReturn, printStart, InstructionSetWiFi.getInstance().allowStartPrint(), InstructionSetWiFi.getInstance().refuseStartPrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 打印页开始 - 发送返回
     */
    public static int printPageStartInstructionSend(OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        byte[] pageStart = InstructionSetWiFi.getInstance().startPagePrint();
        byte[] pageStartReturn = new byte[30];
        try {
            // Unlike print start, a refusal is not final here: the helper waits 500 ms and sends
            // again, so the result can only be 0, -3 or -1, with up to sRepeatRequestCounts sends.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, mOutStream, mInputStream, callback, pageStartReturn, pageStart, InstructionSetWiFi.getInstance().allowPagePrint(), InstructionSetWiFi.getInstance().refusePagePrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 打印页高度 - 发送返回
     */
    public static int printPageHeightInstructionSend(int pageHeight, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        byte[] pageHeightReturn = new byte[30];
        try {
            // The height is split into high and low bytes; for example 600 gives 2 and 88, since 2
            // × 256 + 88 = 600. Heights must stay within 0..65535, because above that the high
            // byte wraps in the cast: 70000 / 256 = 273 is sent as 17.
            byte height = (byte) (pageHeight / 256);
            byte lowHeight = (byte) (pageHeight % 256);

            // Uses the print-stage overload that has no refusal pattern: 0 once the
            // received-height reply arrives, -3 on an error reply, -1 after sRepeatRequestCounts
            // attempts.
            return repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, callback, pageHeightReturn, InstructionSetWiFi.getInstance().setPageHeight(height, lowHeight), InstructionSetWiFi.getInstance().receivedPageHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 打印机打印页结束指令 - 发送返回
     */
    public static int printPageEndInstructionSend(OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        byte[] pageEnd = InstructionSetWiFi.getInstance().endPagePrint();
        byte[] pageEndReturn = new byte[30];

        try {
            // Same retry-on-refusal handling as page start, but with the end-page allow and refuse
            // replies.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, mOutStream, mInputStream, callback, pageEndReturn, pageEnd, InstructionSetWiFi.getInstance().allowEndPagePrint(), InstructionSetWiFi.getInstance().refuseEndPagePrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * 打印机打印结束指令 - 发送返回
     */
    public static int printEndInstructionSend(int printCount, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        byte[] singleTaskEnd = InstructionSetWiFi.getInstance().endPrint();
        byte[] printEndReturn = new byte[30];

        try {
            // printCount is used as the attempt count, so the end command may be sent up to
            // printCount times rather than sRepeatRequestCounts times; with printCount 0 or less
            // the loop never runs and -1 comes back without anything being sent.
            return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(printCount, mOutStream, mInputStream, callback, printEndReturn, singleTaskEnd,
                    InstructionSetWiFi.getInstance().allowEndPrint(), InstructionSetWiFi.getInstance().refuseEndPrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 打印机打印次数指令 - 发送返回
     *
     * @param printNumber 打印的数量
     */
    public static int printTimesInstructionSend(int printNumber, OutputStream mOutStream, InputStream mInputStream, PrintCallback callback) {
        // DataGeneratorWifi builds the quantity frame from printNumber, and the reply is matched
        // only against receivedPrintQuantity, through the same print-stage overload as the page
        // height.
        byte[] printQuantity = DataGeneratorWifi.generateSendPrintQuantity(printNumber);
        byte[] printQuantityReturn = new byte[30];
        try {
            return repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, callback, printQuantityReturn, printQuantity, InstructionSetWiFi.getInstance().receivedPrintQuantity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * =================================================================================================================================
     * 获取打印机信息的方法类
     * =================================================================================================================================
     */

    /**
     * 获取打印机type - 发送返回
     */
    public static byte[] printerTypeGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mPrinterType, int typeLength, Callback callback, boolean checkBattery) {
        //生成获取打印机type的指令
        byte[] request_type = DataGeneratorWifi.generateGetPrinterInfoType(8);
        //接收打印机返回数据的缓存
        byte[] type = new byte[20];
        try {
            // This call has no length argument, so it resolves to the seven-argument overload: up
            // to sRepeatRequestCounts attempts, each reply matched with isContainVariableData
            // against mPrinterType, instead of the single attempt the other getters make.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, type, request_type, mPrinterType, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the receive buffer is returned in whatever state it had when the
            // write or read failed, so callers get a buffer from every path and must check its
            // content.
            return type;
        }
    }


    /**
     * 获取打印机软件版本号 - 发送返回
     */
    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mSoftWareVersion, int softWareVersionLength, Callback callback, boolean checkBattery) {
        //生成获取打印机软件版本号的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(9);
        //接收打印机返回数据的缓存
        byte[] softWareVersion = new byte[20];
        try {
            // Resolves to the eight-argument overload that sends only once: mSoftWareVersion is
            // the expected reply head and softWareVersionLength the whole frame length. The buffer
            // is returned whether or not it matched.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, softWareVersion, commands, mSoftWareVersion, softWareVersionLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return softWareVersion;
        }
    }

    /**
     * 获取打印机硬件版本号 - 发送返回
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mHardWareVersion, int hardWareVersionLength, Callback callback, boolean checkBattery) {
        //生成获取打印机硬件版本号的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(12);
        //接收打印机返回数据的缓存
        byte[] hardWareVersion = new byte[20];
        try {
            // Same single-attempt lookup as the software version getter, differing only in the
            // info type passed to the generator and the caller's head and length.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, hardWareVersion, commands, mHardWareVersion, hardWareVersionLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return hardWareVersion;
        }
    }

    /**
     * 获取打印机SN - 发送返回
     */
    public static byte[] printerSnGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mSn, int snLength, Callback callback, boolean checkBattery) {
        //生成获取打印机SN的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(11);
        //接收打印机返回数据的缓存
        byte[] sn = new byte[20];
        try {
            // Same single-attempt lookup, with the caller's SN head and frame length; a reply
            // shorter than snLength does not count as a match.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, sn, commands, mSn, snLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return sn;
        }
    }

    /**
     * 获取打印机电池电量 - 发送返回
     */
    public static byte[] printerElectricityGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mElectricity, int electricityLength, Callback callback, boolean checkBattery) {
        //生成获取打印机电池电量的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(10);
        //接收打印机返回数据的缓存
        byte[] electricity = new byte[20];
        try {
            // Same single-attempt lookup; with checkBattery set, the reply also passes through
            // electricityChangeProcess before it is matched.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, electricity, commands, mElectricity, electricityLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return electricity;
        }
    }

    /**
     * 获取打印机使用的纸的类型 - 发送返回
     */
    public static byte[] printerLabelGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mLabelType, int labelTypeLength, Callback callback, boolean checkBattery) {
        //生成获取打印机纸的类型的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(3);
        //接收打印机返回数据的缓存
        byte[] labelType = new byte[20];
        try {
            // Same single-attempt lookup for the label type, with the caller's head and frame
            // length.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, labelType, commands, mLabelType, labelTypeLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return labelType;
        }
    }

    /**
     * 获取打印机浓度 - 发送返回
     */
    public static byte[] printerDensityGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mDensity, int densityLength, Callback callback, boolean checkBattery) {
        //生成获取打印机当前浓度的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(1);
        //接收打印机返回数据的缓存
        byte[] density = new byte[20];
        try {
            // Same single-attempt lookup for the density setting.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, density, commands, mDensity, densityLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return density;
        }
    }

    /**
     * 获取打印机自动关机时间 - 发送返回
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, byte[] mShutDownTime, int shutDownTimeLength, Callback callback, boolean checkBattery) {
        //生成获取打印机自动关机时间的指令
        byte[] commands = DataGeneratorWifi.generateGetPrinterInfoType(7);
        //接收打印机返回数据的缓存
        byte[] shutDownTime = new byte[20];
        try {
            // Same single-attempt lookup for the auto shutdown time.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, shutDownTime, commands, mShutDownTime, shutDownTimeLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return shutDownTime;
        }
    }

    /**
     * 获取打印机蓝牙地址 - 发送返回
     */
    public static byte[] getPrinterBluetoothAddress(OutputStream mOutStream, InputStream mInputStream, byte[] mBluetoothAddress, int bluetoothAddressLength, Callback callback, boolean checkBattery) {
        //生成获取打印机蓝牙地址的指令
        byte[] commands = DataGenerator.generateGetPrinterInfoType(13);
        //接收打印机返回数据的缓存
        byte[] bluetoothAddress = new byte[20];
        try {
            // The command here comes from DataGenerator rather than DataGeneratorWifi; the reply
            // goes through the same single-attempt lookup as the other getters.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, bluetoothAddress, commands, mBluetoothAddress, bluetoothAddressLength, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return bluetoothAddress;
        }
    }


    /**
     * 获取打印机历史打印记录
     */
    public static byte[] printerPrintingHistorySend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        // Returned when an IOException aborts the history loop, so callers receive an empty array
        // on that path as well as when the loop ends without a pass reply.
        byte[] errorInfo = new byte[0];
        try {
            return repeatRequestAndTimeoutProcessingHistory(mOutStream, mInputStream, callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorInfo;
    }

    /**
     * 获取RFID Info - 发送返回
     */
    public static byte[] printerRFIDInfoGetterInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback) {
        //生成获取Rfid的指令
        byte[] getRfidCommands = InstructionSetWiFi.getInstance().getQueryRfidParameter();
        //接收打印机返回数据的缓存
        byte[] rfidInfo = new byte[80];
        try {
            // Uses an 80-byte buffer, larger than the 20 bytes of the other replies, and the
            // retrying seven-argument overload matched against the RFID success head; checkBattery
            // is passed as true on every call.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, rfidInfo, getRfidCommands, InstructionSetWiFi.getInstance().getQueryRfidSuccessHead(), callback, true);
        } catch (IOException e) {
            e.printStackTrace();
            return rfidInfo;
        }
    }

    /**
     * 查询打印机是否处于空闲状态 - 发送返回
     *
     * @param mOutStream   字节输出流
     * @param mInputStream 字节输入流
     * @return 是否空闲
     */
    public static boolean getPrinterQueryIsFree(OutputStream mOutStream, InputStream mInputStream) {
        //接收打印机返回数据的缓存
        byte[] is_free = new byte[20];
        try {
            // The return value is not needed because the helper fills is_free in place and returns
            // that same array.
            repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, is_free, InstructionSetWiFi.getInstance().getPrinterQueryFree());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The helper accepts the first reply of any kind, so this check is what separates a free
        // printer from every other reply; after an IOException the check still runs on is_free as
        // it was left.
        return DataCheckWiFi.isContainData(is_free, InstructionSetWiFi.getInstance().getPrinterIsFree());
    }

    /**
     * 获取打印RFID剩余次数 - 发送返回
     */
    public static byte[] getPrinterRfidSuccessTimes(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //生成获取rfid使用次数的指令
        byte[] rfid_times = InstructionSetWiFi.getInstance().getPrinterRfidSuccessTimes();
        //接收打印机返回数据的缓存
        byte[] rfid_times_return = new byte[20];
        try {
            // Retrying overload matched against the success-times header; the buffer is returned
            // whether or not a match arrived, so callers must inspect it.
            return repeatRequestAndTimeoutOrOtherProcessing(mOutStream, mInputStream, rfid_times_return, rfid_times, InstructionSetWiFi.getInstance().getPrinterRfidSuccessTimesHeader(), callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
            return rfid_times_return;
        }
    }

    /**
     * 多次连接打印机，防止连接不稳定
     */
    public static int printerConnectInstructionSend(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) {
        //接收打印机返回数据的缓存
        byte[] controlInstructionsReturn = new byte[20];
        try {
            // Codes: 0 on the connected reply, -2 on busy, -1 on a disconnect reply, on timeout or
            // on IOException. Busy is tested before disconnect, so a reply matching both counts as
            // busy.
            return repeatRequestAndTimeoutWithRefuseProcessingForConnect(mOutStream, mInputStream, controlInstructionsReturn, InstructionSetWiFi.getInstance().connect(), InstructionSetWiFi.getInstance().connected(), InstructionSetWiFi.getInstance().Disconnect(), InstructionSetWiFi.getInstance().getPrinterIsBusy(), callback, checkBattery);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * =================================================================================================================================
     * 升级类
     * =================================================================================================================================
     */

    /**
     * 设备软件升级 - 发送返回
     *
     * @param instruction  升级指令
     * @param mOutStream   字节输出流
     * @param mInputStream 字节输入流
     * @return 返回的响应
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] instruction, OutputStream mOutStream, InputStream mInputStream) {
        //接收返回数据的缓存
        byte[] updateCheckResponse_rx = new byte[20];
        try {
            // Sends the caller's upgrade instruction and returns the first reply of any kind,
            // leaving its meaning to the caller.
            return repeatRequestAndTimeoutProcessing(mOutStream, mInputStream, updateCheckResponse_rx, instruction);
        } catch (IOException e) {
            e.printStackTrace();
            return updateCheckResponse_rx;
        }
    }

    /**
     * =================================================================================================================================
     * 请求处理方法区
     * =================================================================================================================================
     */


    /**
     * 重复发送请求，直到得到响应或者超时
     * <p>
     * callback回调，方法内产生异常的情况，回调结束
     */
    private static int repeatRequestAndTimeoutWithExceptionProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                                      PrintCallback callback, byte[] rxData, byte[] command,
                                                                      byte[] success, byte[] refuse) throws IOException {
        // Holds DataSend.sendDataLock for up to sRepeatRequestCounts attempts of about 500 ms
        // each, so no other command can be written between this send and its reply.
        synchronized (DataSend.sendDataLock) {
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                // time counts 10 ms polls for this attempt only; it restarts at zero on each
                // resend.
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);

                /*
                 * 发送命令
                 */
                mOutStream.write(command);

                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                // receiveFlag is false only when all TIME_OUT polls passed with nothing available;
                // a timed-out attempt simply moves on to the next resend.
                receiveFlag = time < TIME_OUT;

                /*
                 * 接收到响应的处理
                 */
                if (receiveFlag) {
                    // One read of up to 30 bytes; a longer burst leaves its tail in the stream,
                    // where the next attempt's clearCacheStream meets it.
                    mInputStream.read(rxData);

                    /*
                     * 打印类异常监测
                     */
                    if (callback != null) {
                        //取消状态
                        if (sCancelJob) {
                            // Error replies are handled before the allow, refuse and busy checks,
                            // so an error reply ends the call with -3 even if the same bytes also
                            // carry the allow pattern.
                            if (DataProcessWifi.exceptionHanding(rxData)) {
                                return -3;
                            }
                            //正常状态
                        } else {
                            // In the normal state the PrintCallback is passed along, so the error
                            // can be reported through it.
                            if (DataProcessWifi.exceptionHandingWithCallback(rxData, callback)) {
                                return -3;
                            }
                        }
                    } else {
                        if (DataProcessWifi.exceptionHanding(rxData)) {
                            return -3;
                        }
                    }

                    /*
                     * 允许时返回成功
                     */
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        // The checks run in the order allow (0), refuse (-2), busy (-4); a reply
                        // matching none of them is left in rxData and the next attempt clears it
                        // with clearCacheStream before resending.
                        return 0;
                    }

                    /*
                     * 拒绝时返回
                     */
                    if (DataCheckWiFi.isContainData(rxData, refuse)) {
                        return -2;
                    }

                    /*
                     * 打印机忙碌时需要退出打印
                     */
                    if (DataCheckWiFi.isContainData(rxData, InstructionSetWiFi.getInstance().getPrinterIsBusy())) {
                        return -4;
                    }
                }
            }
            // Reached after every attempt either timed out or got a reply matching no pattern.
            return -1;
        }
    }

    /**
     * 重复发送请求，直到得到响应或者超时
     * <p>
     * callback回调，方法内产生异常的情况，回调结束
     */
    private static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int repeat, OutputStream mOutStream, InputStream mInputStream,
                                                                               PrintCallback callback, byte[] rxData, byte[] command,
                                                                               byte[] success, byte[] refuse) throws IOException {
        // The attempt count comes from repeat, and each attempt first inspects data already
        // waiting in the stream, so a reply that arrived late for the previous send can succeed
        // without the command being sent again.
        synchronized (DataSend.sendDataLock) {
            for (int i = 0; i < repeat; i++) {

                // Only data already waiting is read here; with nothing pending the attempt goes
                // straight to clearing and sending.
                if (mInputStream.available() > 0) {
                    //读出并更新缓冲流
                    mInputStream.read(rxData);

                    /*
                     * 打印类异常监测
                     */
                    if (callback != null) {
                        //取消状态
                        if (sCancelJob) {
                            if (DataProcessWifi.exceptionHanding(rxData)) {
                                return -3;
                            }
                            //正常状态
                        } else {
                            if (DataProcessWifi.exceptionHandingWithCallback(rxData, callback)) {
                                return -3;
                            }
                        }
                    } else {
                        if (DataProcessWifi.exceptionHanding(rxData)) {
                            return -3;
                        }
                    }

                    /*
                     * 缓存中已有允许响应时直接返回成功
                     */

                    boolean allowed = DataCheckWiFi.isContainData(rxData, success);
                    // Logs the pending bytes and whether they matched, for every pre-check that
                    // gets past error handling.
                    LogFileUtils.e(TAG, "SDK-缓存数据-页开始,页结束,总结束接受数据：" + ByteUtil.toHexLog(rxData) + "是否成功：" + allowed);
                    if (allowed) {
                        return 0;
                    }
                }
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);

                //发送命令
                mOutStream.write(command);
                boolean isSuccess = false;

                // These three checks only choose a log message by which command is being sent;
                // they do not change the flow.
                if (DataCheckWiFi.isContainData(command, InstructionSetWiFi.getInstance().startPagePrint())) {
                    LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-发送-页开始-数据:" + ByteUtil.toHexLog(command));
                }

                //若发送的是页结束
                if (DataCheckWiFi.isContainData(command, InstructionSetWiFi.getInstance().endPagePrint())) {

                    LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-发送-页结束-数据:" + ByteUtil.toHexLog(command));
                }

                //若发送的是总结束
                if (DataCheckWiFi.isContainData(command, InstructionSetWiFi.getInstance().endPrint())) {

                    LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-发送-总结束-数据:" + ByteUtil.toHexLog(command));
                }

                //等待0.5秒 若0.5秒内检测到打印机有返回，则进行下一步处理

                for (int j = 0; j < TIME_OUT; j++) {
                    // Waits up to TIME_OUT × 10 ms = 500 ms for the first byte; isSuccess only
                    // means a reply started, not that it allows anything.
                    if (mInputStream.available() > 0) {
                        isSuccess = true;
                        break;
                    }

                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (isSuccess) {
                    // Reads up to 30 bytes; the pattern checks straight after this read only write
                    // log lines.
                    mInputStream.read(rxData);

                    //接收成功 打印测试
                    if (DataCheckWiFi.isContainData(rxData, InstructionSetWiFi.getInstance().allowPagePrint())) {
                        //接收页开始
                        LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-接受-页开始-数据:" + ByteUtil.toHexLog(rxData));
                    }

                    if (DataCheckWiFi.isContainData(rxData, InstructionSetWiFi.getInstance().allowEndPagePrint())) {
                        //接收页结束
                        LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-接受-页结束-数据:" + ByteUtil.toHexLog(rxData));
                    }

                    if (DataCheckWiFi.isContainData(rxData, InstructionSetWiFi.getInstance().allowEndPrint())) {
                        //接收总结束
                        LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-接受-总结束-数据:" + ByteUtil.toHexLog(rxData));
                    }

                    // The error head is only logged here; whether the reply ends the call is
                    // decided by DataProcessWifi below.
                    if (DataCheckWiFi.isContainVariableData(rxData, InstructionSetWiFi.ISERROR_HEAD)) {
                        //打印机返回了错误数据
                        LogFileUtils.e(TAG, "SDK-打印出错：" + ByteUtil.toHexLog(rxData));
                    }

                    /*
                     * 打印类异常监测
                     */
                    if (callback != null) {
                        //取消状态
                        if (sCancelJob) {
                            // While cancelled, the error check runs without the callback, as in
                            // the pre-check above.
                            if (DataProcessWifi.exceptionHanding(rxData)) {
                                return -3;
                            }
                            //正常状态
                        } else {
                            if (DataProcessWifi.exceptionHandingWithCallback(rxData, callback)) {
                                return -3;
                            }
                        }
                    } else {
                        if (DataProcessWifi.exceptionHanding(rxData)) {
                            return -3;
                        }
                    }

                    /*
                     * 允许时返回成功
                     */
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        // Allow ends the call with 0. A refusal zeroes the buffer and pauses 500
                        // ms, after which the for loop sends again, so with repeat 10 a printer
                        // that keeps refusing costs at least 10 × 0.5 s = 5 s of pauses before -1.
                        return 0;

                        /*
                         * 拒绝时等待后重新发送
                         */
                    } else if (DataCheckWiFi.isContainData(rxData, refuse)) {
                        //清空缓存
                        clearCache(rxData);

                        try {
                            //被拒绝时延迟0.5秒后重发
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Any other reply: the buffer is zeroed and the stream watched for up to
                        // TIME_OUT more rounds, each either a read or a 10 ms sleep. Only a chunk
                        // with the allow pattern or an error reply ends the call; otherwise the
                        // outer loop sends the command again.
                        clearCache(rxData);
                        for (int j = 0; j < TIME_OUT; j++) {
                            if (mInputStream.available() > 0) {
                                // Each read writes rxData from index 0 without zeroing first, so
                                // bytes past the new chunk's length still hold the previous chunk.
                                mInputStream.read(rxData);
                                /*
                                 * 打印类异常监测
                                 */
                                if (callback != null) {
                                    //取消状态
                                    if (sCancelJob) {
                                        if (DataProcessWifi.exceptionHanding(rxData)) {
                                            return -3;
                                        }
                                        //正常状态
                                    } else {
                                        if (DataProcessWifi.exceptionHandingWithCallback(rxData, callback)) {
                                            return -3;
                                        }
                                    }
                                } else {
                                    if (DataProcessWifi.exceptionHanding(rxData)) {
                                        return -3;
                                    }
                                }

                                /*
                                 * 收到允许响应时返回成功
                                 */
                                boolean allowed = DataCheckWiFi.isContainData(rxData, success);
                                // Logs each follow-up chunk with the attempt number and whether it
                                // carried the allow pattern.
                                LogFileUtils.e(TAG, "SDK-完成后清理缓存-页开始,页结束,总结束第" + i + "次接受数据：" + ByteUtil.toHexLog(rxData) + "是否成功：" + allowed);
                                if (allowed) {
                                    return 0;
                                }
                            } else {
                                try {
                                    Thread.sleep(10);//延时0.01秒后再次尝试读取
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } else {

                    // Timeout branch: the three checks only log which command went unanswered,
                    // then continue sends it again on the next iteration.
                    if (DataCheckWiFi.isContainData(command, InstructionSetWiFi.getInstance().startPagePrint())) {
                        //发送页开始超时
                        LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-发送-页开始-超时退出");
                    }

                    if (DataCheckWiFi.isContainData(command, InstructionSetWiFi.getInstance().endPagePrint())) {
                        //发送页结束超时
                        LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-发送-页结束-超时退出");

                    }

                    if (DataCheckWiFi.isContainData(command, InstructionSetWiFi.getInstance().endPrint())) {
                        //发送总结束超时
                        LogFileUtils.e(TAG, "SDK-功能测试-第" + i + "次-发送-总结束-超时退出");

                    }

                    //若0.5秒内未检测到打印机有数据返回，则重发命令
                    continue;
                }
            }
            LogFileUtils.e(TAG, "SDK-功能测试-获取超时退出");
            // A refusal never yields -2 in this helper; after repeat attempts without an allow the
            // result is -1.
            return -1;
        }
    }

    /**
     * 重复发送请求，直到得到响应、被拒绝或者超时
     */
    public static boolean repeatRequestAndTimeoutWithRefuseProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                                      byte[] rxData, byte[] command, byte[] success, byte[] refuse,
                                                                      Callback callback, boolean checkBattery) throws IOException {
        // Each attempt clears stale input, sends, waits up to 500 ms and reads once; the lock is
        // held across all attempts.
        synchronized (DataSend.sendDataLock) {
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    // With checkBattery set, every reply, matched or not, is handed to
                    // electricityChangeProcess with the callback before any pattern test.
                    if (checkBattery) {
                        DataProcessWifi.electricityChangeProcess(rxData, callback);
                    }
                    // Success is tested before refusal, so a reply carrying both patterns counts
                    // as success.
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return true;
                    }
                    // A refusal stops the retries at once with false; any other reply is zeroed
                    // and the command resent.
                    if (DataCheckWiFi.isContainData(rxData, refuse)) {
                        return false;
                    } else {
                        clearCache(rxData);
                    }
                }
            }
            // Reached when every attempt timed out or got an unmatched reply, which callers cannot
            // tell apart from a refusal.
            return false;
        }
    }

    /**
     * 重复发送连接请求，直到得到响应、被拒绝或者超时
     * <p>
     * return 0 连接成功 -1 连接失败或超时 -2 打印机忙碌
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessingForConnect(OutputStream mOutStream, InputStream mInputStream,
                                                                            byte[] rxData, byte[] command, byte[] success, byte[] refuse,
                                                                            byte[] busy, Callback callback, boolean checkBattery) throws IOException {
        // Same attempt cycle as the refusal helper above, with a third pattern for a busy printer.
        synchronized (DataSend.sendDataLock) {
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    if (checkBattery) {
                        DataProcessWifi.electricityChangeProcess(rxData, callback);
                    }
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return 0;
                    }
                    // Busy is tested after success but before refuse, so the order decides which
                    // code a reply matching several patterns gets.
                    if (DataCheckWiFi.isContainData(rxData, busy)) {
                        return -2;
                    }

                    if (DataCheckWiFi.isContainData(rxData, refuse)) {
                        return -1;
                    } else {
                        clearCache(rxData);
                    }
                }
            }
            // -1 covers both the disconnect reply and running out of attempts.
            return -1;
        }
    }


    /**
     * 发送一次请求，等待响应或者超时 一定存在收到消息的头部
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(
            OutputStream mOutStream, InputStream mInputStream,
            byte[] rxData, byte[] command, byte[] success, int headLength, Callback callback
            , boolean checkBattery) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // i < 1 makes this one send and one wait of up to 500 ms; callers that need retries
            // must call again.
            for (int i = 0; i < 1; i++) {
                int time = 0;

                //清空缓冲流
                clearCacheStream(mInputStream, rxData);

                /*
                 * 发送命令
                 */
                mOutStream.write(command);

                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                /*
                 * 接收到响应的处理
                 */
                if (receiveFlag) {
                    mInputStream.read(rxData);
                    if (checkBattery) {
                        DataProcessWifi.electricityChangeProcess(rxData, callback);
                    }
                    // success is the reply's head; headLength is the whole frame's length, so a
                    // reply cut short does not match.
                    if (DataCheckWiFi.isContainData(rxData, success, headLength)) {
                        return rxData;
                    }
                    // EXIT_REPLY and SECOND_EXIT_REPLY also end the call, returning the buffer
                    // holding that reply, so callers must inspect the bytes to tell an exit reply
                    // from a match.
                    if (DataCheckWiFi.isContainData(rxData, CommandConstants.EXIT_REPLY)) {
                        return rxData;
                    }
                    if (DataCheckWiFi.isContainData(rxData, CommandConstants.SECOND_EXIT_REPLY)) {
                        return rxData;
                    }
                    // A non-matching reply is zeroed, while on timeout the buffer comes back as
                    // clearCacheStream left it.
                    clearCache(rxData);
                }
            }
            return rxData;
        }
    }

    /**
     * 重复发送请求，直到得到响应或者超时 一定存在收到消息的头部
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(
            OutputStream mOutStream, InputStream mInputStream,
            byte[] rxData, byte[] command, byte[] success, Callback callback
            , boolean checkBattery) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // Retrying variant: up to sRepeatRequestCounts attempts, matched with
            // isContainVariableData and without a frame length, and with no exit-reply check.
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    if (checkBattery) {
                        DataProcessWifi.electricityChangeProcess(rxData, callback);
                    }
                    // A match returns at once; otherwise the buffer is zeroed before the next
                    // attempt's clearCacheStream.
                    if (DataCheckWiFi.isContainVariableData(rxData, success)) {
                        return rxData;
                    } else {
                        clearCache(rxData);
                    }
                }
            }
            // After all attempts the buffer is returned as the last attempt left it, so the
            // caller's own check decides whether data arrived.
            return rxData;
        }
    }

    /**
     * 重复发送请求，直到得到任意响应或者超时
     */
    public static byte[] repeatRequestAndTimeoutProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                           byte[] rxData, byte[] command) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // No pattern is tested here: the first reply of any kind ends the call, and only
            // silence leads to a resend.
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    return rxData;
                }
                // Zeroing after a silent attempt means that a full timeout returns the zeroed
                // buffer.
                clearCache(rxData);
            }
            return rxData;
        }
    }

    /**
     * 心跳请求，只发送一次，等待任意响应或者超时
     */
    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream mOutStream, InputStream mInputStream,
                                                                   byte[] rxData, byte[] command) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // Same as the any-reply helper above but with a single attempt, so it waits at most
            // 500 ms for a reply.
            for (int i = 0; i < 1; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    return rxData;
                }
                clearCache(rxData);
            }
            return rxData;
        }
    }

    /**
     * 重复发送请求，直到得到成功响应或者超时
     */
    public static boolean repeatRequestAndTimeoutProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                            byte[] rxData, byte[] command, byte[] success,
                                                            Callback callback, boolean checkBattery) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // True only on the success pattern; every other reply, including a refusal, is zeroed
            // and retried until sRepeatRequestCounts attempts pass.
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    // With checkBattery set, each reply passes through electricityChangeProcess
                    // before the success test.
                    if (checkBattery) {
                        DataProcessWifi.electricityChangeProcess(rxData, callback);
                    }
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return true;
                    } else {
                        clearCache(rxData);
                    }
                }
            }
            return false;
        }
    }

    /**
     * 重复发送请求，直到得到响应或者超时
     * <p>
     * 常规检测 - 【常规检测】
     */
    public static boolean repeatRequestAndTimeoutProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                            byte[] rxData, byte[] command, byte[] success, byte[] refuse) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // Fixed at 10 attempts of up to 500 polls each, independent of sRepeatRequestCounts
            // and TIME_OUT, so one attempt may wait 5 s.
            for (int i = 0; i < 10; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < 500) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < 500;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    // Success returns true and a refusal returns false at once; any other reply is
                    // zeroed and the command resent.
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return true;
                    }
                    if (DataCheckWiFi.isContainData(rxData, refuse)) {
                        return false;
                    } else {
                        clearCache(rxData);
                    }
                }
            }
            return false;
        }
    }

    /**
     * 重复发送请求，直到得到响应或者超时
     * <p>
     * 常规检测 - 【返回的拒绝枚举存在】
     * <p>
     * return 0为获取得到正常响应 -1为超时 -2为收到拒绝响应
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                        byte[] rxData, byte[] command, byte[] success, byte[] refuse,
                                                        Callback callback, boolean checkBattery) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // Codes: 0 on success, -2 on refusal, -1 after sRepeatRequestCounts attempts with
            // neither.
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);
                    // With checkBattery set, each reply goes to electricityChangeProcess with the
                    // callback before matching.
                    if (checkBattery) {
                        DataProcessWifi.electricityChangeProcess(rxData, callback);
                    }
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return 0;
                    }
                    if (DataCheckWiFi.isContainData(rxData, refuse)) {
                        return -2;
                    } else {
                        clearCache(rxData);
                    }
                }
            }
            return -1;
        }
    }


    /**
     * 重复发送请求，直到得到响应或者超时
     * 常规检测 - 【检测的是打印时的】
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream mOutStream, InputStream mInputStream,
                                                        PrintCallback callback, byte[] rxData, byte[] command, byte[] success) throws IOException {
        synchronized (DataSend.sendDataLock) {
            // Print-stage variant without a refusal pattern: only success (0), an error reply (-3)
            // or running out of attempts (-1) ends it.
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                int time = 0;
                // Before each send, data already waiting is read and checked, so a reply that
                // arrived after the previous attempt's wait ended can still give 0 without a
                // resend.
                if (mInputStream.available() > 0) {
                    //读出并更新缓冲流
                    mInputStream.read(rxData);
                    /*
                     * 打印类异常监测
                     */
                    if (callback != null) {
                        //取消状态
                        if (sCancelJob) {
                            if (DataProcessWifi.exceptionHanding(rxData)) {
                                return -3;
                            }
                            //正常状态
                        } else {
                            if (DataProcessWifi.exceptionHandingWithCallback(rxData, callback)) {
                                return -3;
                            }
                        }
                    } else {
                        if (DataProcessWifi.exceptionHanding(rxData)) {
                            return -3;
                        }
                    }
                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return 0;
                    }
                }
                //清空缓冲流
                clearCacheStream(mInputStream, rxData);
                // When the pending data matched nothing, clearCacheStream has just dropped or kept
                // whatever else was waiting, and the command goes out again.
                mOutStream.write(command);
                /*
                 * 接收命令，或者超时
                 */
                boolean receiveFlag = false;
                while (mInputStream.available() <= 0 && time < TIME_OUT) {
                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
                receiveFlag = time < TIME_OUT;

                if (receiveFlag) {
                    mInputStream.read(rxData);

                    /*
                     * 打印类异常监测
                     */
                    if (callback != null) {
                        //取消状态
                        if (sCancelJob) {
                            // Error handling again runs before the success test, so an error reply
                            // gives -3 even if it also carries the success pattern.
                            if (DataProcessWifi.exceptionHanding(rxData)) {
                                return -3;
                            }
                            //正常状态
                        } else {
                            if (DataProcessWifi.exceptionHandingWithCallback(rxData, callback)) {
                                return -3;
                            }
                        }
                    } else {
                        if (DataProcessWifi.exceptionHanding(rxData)) {
                            return -3;
                        }
                    }

                    if (DataCheckWiFi.isContainData(rxData, success)) {
                        return 0;
                    } else {
                        // A reply that is neither an error nor success is zeroed and the loop
                        // continues with the pre-check and resend.
                        clearCache(rxData);
                    }
                }
            }
            return -1;
        }
    }


    /**
     * 获取历史记录方法
     *
     * @param mOutStream                     输出流
     * @param mInputStream                   输入流
     * @param callback                       回调
     * @param checkBattery 是否检测电量
     * @return 历史记录的字节数据
     */
    public static byte[] repeatRequestAndTimeoutProcessingHistory(OutputStream mOutStream, InputStream mInputStream, Callback callback, boolean checkBattery) throws IOException {
        // Holds the lock across all record requests; the single-record helper takes the same
        // monitor again, which Java allows because monitors are reentrant. The loop ends on the
        // pass-header reply or after two end markers in a row.
        synchronized (DataSend.sendDataLock) {
            //循环取打印机数据的list
            List<byte[]> list = new ArrayList<>();

            //最终返回的字节数组
            byte[] returnBytes = new byte[0];

            //结束符
            byte[] endBytes = new byte[10];

            //连续收到结束符的次数，直到取两个结束符来判断结束
            int endCount = 0;

            //默认1
            int index = 1;

            //最终返回的长度
            int allLength = 0;

            //获得查询对应的指令字节头
            byte ipByte = InstructionSetWiFi.getInstance().getIpByte();
            // Each pass requests record index with the frame: two header bytes, ipByte,
            // HISTORY_REQUEST, 0x01, the index byte, the xor of HISTORY_REQUEST, ipByte, index and
            // 0x01, then two end bytes; for example index 3 puts 3 in the data byte and folds 3
            // into the checksum.
            while (endCount < 2) {
                //创建指令
                byte[] command = new byte[]{InstructionSetWiFi.FRAME_HEADER, InstructionSetWiFi.FRAME_HEADER_TAIL, ipByte, CommandConstants.HISTORY_REQUEST, 0x01, (byte) index, (byte) (CommandConstants.HISTORY_REQUEST ^ ipByte ^ index ^ 0x01), InstructionSetWiFi.FRAME_END, InstructionSetWiFi.FRAME_END_TAIL};
                //处理读取一个历史记录并返回数据信息
                byte[] singleHistory = repeatRequestAndTimeoutSingleStripProcessingHistory(mOutStream, mInputStream, command, callback, checkBattery);

                //打印输出字节数组
                LogFileUtils.e(TAG, "SDK-功能测试-获取打印机历史记录-获取完成后返回数据：" + ByteUtil.toHexLog(singleHistory));

                // Every reply adds to the total; an end marker, never stored, takes its length off
                // again below.
                allLength = allLength + singleHistory.length;
                //若为单条历史记录头
                if (DataCheckWiFi.isContainVariableData(singleHistory, InstructionSetWiFi.GET_HISTORY_PRINTING_SINGLE_PRINT_DATA_ACQUISITION_HEADER)) {
                    // A single-record reply is kept and index advances, so the next pass asks for
                    // the following record; endCount resets, so only two end markers in a row
                    // finish the loop.
                    list.add(singleHistory);
                    index++;
                    endCount = 0;
                    //若为所有记录
                } else if (DataCheckWiFi.isContainData(singleHistory, InstructionSetWiFi.GET_HISTORY_PRINTING_RETURN_PASS_HEADER)) {
                    // The pass-header reply is stored as the last element, and then all stored
                    // replies are joined.
                    list.add(singleHistory);

                    // allLength counts the replies stored in the list, which are all copied.
                    returnBytes = new byte[allLength];
                    //复制所有历史记录
                    int idx = 0;
                    // Copies the stored replies in list order; for example two 30-byte records and
                    // a 12-byte pass reply fill offsets 0, 30 and 60 of a 72-byte array.
                    for (int i = 0; i < list.size(); i++) {
                        int len = list.get(i).length;
                        System.arraycopy(list.get(i), 0, returnBytes, idx, len);
                        idx = idx + len;
                    }
                    // break leaves the while at once; this is the only path that fills
                    // returnBytes, so a loop that ends on two end markers returns the empty array.
                    break;
                    //若为结束符
                } else if (DataCheckWiFi.isContainData(singleHistory, endBytes)) {
                    // An end marker is not stored: endCount counts it and allLength gives back the
                    // length added for it above.
                    endCount++;
                    allLength = allLength - singleHistory.length;
                } else {
                    // Any other reply is stored and counted in allLength, but index does not
                    // advance and endCount is unchanged, so the same record is requested on the
                    // next pass.
                    list.add(singleHistory);
                }
            }

            // Either the joined replies or, when no pass reply arrived, the empty array made at
            // the start.
            return returnBytes;
        }
    }


    /**
     * 获取单条历史记录
     *
     * @param mOutStream                     字节输出流
     * @param mInputStream                   字节输入流
     * @param command                        生成的单条历史记录的指令字节数组
     * @param callback                       回调
     * @param checkBattery 是否检测电量
     * @return 单条历史记录的字节数组
     */
    public static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(OutputStream mOutStream, InputStream mInputStream,
                                                                             byte[] command, Callback callback, boolean checkBattery) throws IOException {
        // Unlike the other helpers it writes without clearing the input first, so bytes already
        // waiting make the first poll succeed and are returned as this record's reply.
        synchronized (DataSend.sendDataLock) {
            //查询到的单条历史记录byte数组
            byte[] receivedBytes = new byte[20];

            //循环查询或等待单条历史记录的发送和返回
            for (int i = 0; i < sRepeatRequestCounts; i++) {
                // Each of up to sRepeatRequestCounts attempts resends the same frame, then waits
                // up to 500 ms.
                mOutStream.write(command);

                LogFileUtils.e(TAG, "SDK-功能测试-获取打印机历史记录-发送数据：" + ByteUtil.toHexLog(command));
                boolean receiveFlag = false;
                //循环等待查询历史记录的接收，等待时间为500ms
                for (int j = 0; j < TIME_OUT; j++) {
                    if (mInputStream.available() > 0) {
                        receiveFlag = true;
                        break;
                    }

                    try {
                        Thread.sleep(10);//延时0.01秒后再次尝试读取
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                if (receiveFlag) {
                    // The array is sized to available() at this moment, so the reply length
                    // follows the bytes received rather than a fixed buffer; bytes arriving after
                    // this read stay in the stream for the next request.
                    int available = mInputStream.available();
                    byte[] bytes = new byte[available];
                    mInputStream.read(bytes);

                    LogFileUtils.e(TAG, "SDK-功能测试-获取打印机历史记录-获取数据：" + ByteUtil.toHexLog(bytes));


                    if (checkBattery) {
                        // With checkBattery set, the reply passes through electricityChangeProcess
                        // before it is returned.
                        DataProcessWifi.electricityChangeProcess(bytes, callback);
                    }
                    return bytes;
                }
            }
            // After sRepeatRequestCounts silent attempts the untouched 20-byte receivedBytes is
            // returned, and the history loop handles it like any other reply.
            return receivedBytes;
        }
    }

}
