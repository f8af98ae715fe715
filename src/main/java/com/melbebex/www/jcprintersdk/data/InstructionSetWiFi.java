/*
 * Builds the byte frames for a Wi-Fi printer link. Each frame starts with 0x57 0x46, and frames
 * built through the helpers also end with 0xAA 0xAA. Most commands go through bytesDataProcessing,
 * which inserts the last octet of the local IP address after the two header bytes and XORs it into
 * the checksum. Reply-style frames go through generateData, which only rewrites the header and
 * tail. The octet lives in a static field that getInstance fills once via setIpEnd, and several
 * hand-built frames read it directly. Three-byte prefixes (header plus one code byte) are also
 * returned for the reply types.
 */
package com.melbebex.www.jcprintersdk.data;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

/**
 * wifi通讯协议
 */
public class InstructionSetWiFi {

    /**
     * Single shared instance, created lazily by getInstance; the private constructor leaves that
     * as the only way to get one.
     */
    private static InstructionSetWiFi singleton;
    /**
     * Last octet of the local IP address as a signed byte, shared by every frame builder here; it
     * is -1 when no address was found. Octets above 127 wrap, so an address ending in .200 is
     * stored as -56 (0xC8).
     */
    private static byte ipByte;
    //帧头
    public static final byte FRAME_HEADER = 0x57;
    /**
     * FRAME_HEADER and FRAME_HEADER_TAIL are written at indices 0 and 1 of frames built here,
     * whatever the source array held there.
     */
    public static final byte FRAME_HEADER_TAIL = 0x46;
    //帧尾
    public static final byte FRAME_END = (byte) 0xAA;
    /**
     * FRAME_END and FRAME_END_TAIL overwrite the last two bytes of frames passed through
     * bytesDataProcessing and generateData.
     */
    public static final byte FRAME_END_TAIL = (byte) 0xAA;
    //打印机状态
    public static final byte[] ISERROR_HEAD = {FRAME_HEADER, FRAME_HEADER_TAIL, (byte) 0xDB};
    //获取历史打印数据
    public static final byte[] GET_HISTORY_PRINTING_SINGLE_PRINT_DATA_ACQUISITION_HEADER = {FRAME_HEADER, FRAME_HEADER_TAIL, 0x62};
    //获取返回/退出打印标志
    public static final byte[] GET_HISTORY_PRINTING_RETURN_PASS_HEADER = {FRAME_HEADER, FRAME_HEADER_TAIL, 0x63, 0x01};

    /**
     * Private, so instances come only from getInstance, which also sets the IP octet.
     */
    private InstructionSetWiFi() {
    }

    /**
     * 唯一实例
     *
     * @return InstructionSetWiFi
     */
    public static InstructionSetWiFi getInstance() {
        // The IP octet is read only when the instance is first created; after a change of address,
        // setIpEnd must be called again before new frames carry the new octet.
        if (singleton == null) {
            singleton = new InstructionSetWiFi();
            singleton.setIpEnd();
        }
        return singleton;
    }

    /**
     * 设置ip尾端
     * @return byte 获取IP失败时为 -1
     */
    public byte setIpEnd() {
        // The address string comes from WifiSupport; when it is null or empty, the else branch
        // records -1.
        String ip = WifiSupport.getIpAddressString();
        if (!TextUtils.isEmpty(ip)) {
            // Splits on literal dots (the escape is needed because a bare dot in a regex matches
            // any character) and parses the last part as decimal; the int-to-byte cast keeps the
            // low 8 bits, e.g. an address ending in .23 gives 23.
            String[] ipStrArr = ip.split("\\.");
            String last = ipStrArr[ipStrArr.length - 1];
            ipByte = (byte) Integer.parseInt(last);
            return ipByte;
        }else{
            ipByte = -1;
            return ipByte;
        }

    }

    /**
     * 获取ip的尾端
     *
     * @return byte
     */
    private byte getIpEndByte() {
        // Returns the same static value as getIpByte; used by the builders inside this class.
        return ipByte;
    }

    /**
     * 数据转发协议处理，在功能码后加入ip尾端，并与crc进行异或处理
     *
     * @return byte[] 组装好的数据包
     */
    public byte[] bytesDataProcessing(byte[] data) {
        //指令副本
        byte[] copy = new byte[data.length];
        // Works on a copy, so the command constant passed in is never changed by this method.
        System.arraycopy(data, 0, copy, 0, data.length);
        //在功能码后插入ipByte数据
        byte[] ret = insertIpData(copy, getIpEndByte());
        //添加帧头校验位
        ret[0] = FRAME_HEADER;
        ret[1] = FRAME_HEADER_TAIL;
        //添加帧尾校验位
        ret[ret.length - 2] = FRAME_END;
        // The tail goes into the last two slots of the lengthened array, just after the checksum
        // that insertIpData adjusted; an 8-byte command comes back as 9 bytes: header, IP octet,
        // code, the rest shifted by one, checksum, tail.
        ret[ret.length - 1] = FRAME_END_TAIL;
        return ret;
    }

    /**
     * 数据转发协议处理
     * ipByteValue为建立连接的ip的尾端，在帧头后插入一个字节(用于区分和本机相同网路下的其它设备)，
     * 之后的数据整体后移一位，CRC与ip尾端重新异或
     *
     * @param src         原始byte数组
     * @param ipByteValue ip尾端
     * @return byte[]
     */
    public static byte[] insertIpData(byte[] src, byte ipByteValue) {
        // The new array has one extra slot for the IP octet; src must hold at least the two header
        // bytes, or System.arraycopy throws.
        byte[] ret = new byte[src.length + 1];
        //原始数组前两位 帧头不 做改动 直接复制到新数组
        System.arraycopy(src, 0, ret, 0, 2);
        //插入ip尾端
        ret[2] = ipByteValue;
        //之后的数据 直接往后推一位
        System.arraycopy(src, 2, ret, 3, src.length - 2);
        //倒数第三位crc校验位
        ret[ret.length - 3] = (byte) (ret[ret.length - 3] ^ ipByteValue);
        // Because the checksum is a running XOR, folding the inserted octet in once keeps it
        // consistent, e.g. checksum 0x05 with octet 0x17 becomes 0x12; this relies on src ending
        // with checksum, tail, tail.
        return ret;
    }

    /**
     * 生成报文
     *
     * @param srcByte 源byte数组
     * @return byte[]
     */
    private byte[] generateData(byte[] srcByte) {
        //指令副本
        byte[] instructionCopy = new byte[srcByte.length];
        // The copy matters here: header and tail are written in place, so without it the shared
        // arrays in CommandConstants would be modified; no IP octet is inserted and the checksum
        // is left unchanged.
        System.arraycopy(srcByte, 0, instructionCopy, 0, srcByte.length);
        //指定帧头
        instructionCopy[0] = FRAME_HEADER;
        instructionCopy[1] = FRAME_HEADER_TAIL;
        //指定帧尾
        instructionCopy[instructionCopy.length - 2] = FRAME_END;
        instructionCopy[instructionCopy.length - 1] = FRAME_END_TAIL;
        return instructionCopy;
    }

    /**
     * 处理打印参数，并返回可以用于打印机的
     *
     * @param mode     报文模式
     * @param modeName 作用模块
     * @return byte[]
     */
    private byte[] createModeBytes(int mode, byte modeName) {

        // Fixed 8-byte frame: header, module code, length 1, one value byte, checksum, tail. The
        // checksum XORs code, length and value, so for mode 3 it is modeName ^ 2. The int is cut
        // to its low byte in both places, so 257 is sent as 0x01 with a matching checksum.
        return new byte[]
                {
                        FRAME_HEADER,
                        FRAME_HEADER_TAIL,
                        modeName,
                        0x01,
                        (byte) mode,
                        (byte) (modeName ^ 1 ^ mode),
                        FRAME_END,
                        FRAME_END_TAIL
                };
    }

    ///////////////////////////////////////////////////处理连接以及外部请求的对内指令////////////////////////////////////////////

    /**
     * 连接wifi协议
     *
     * @return byte[]
     */
    public byte[] connect() {
        // Goes through bytesDataProcessing and so carries the IP octet, unlike connected and
        // Disconnect, which use generateData.
        return bytesDataProcessing(CommandConstants.CONNECT);
    }

    /**
     * 建立连接后返回
     *
     * @return byte[]
     */
    public byte[] connected() {
        return generateData(CommandConstants.CONNECTED);
    }

    /**
     * 断开连接协议
     *
     * @return byte[]
     */
    public byte[] Disconnect() {
        return generateData(CommandConstants.DISCONNECT);
    }

    /**
     * 请求校验(用于记录设备返回，获得需要发送的数据包crc校验)
     *
     * @return byte[]
     */
    public byte[] requestCrc() {
        // Built by hand with the current IP octet already in slot 2, so it skips
        // bytesDataProcessing: no header or tail rewrite and no checksum adjustment; the result is
        // exactly these 8 bytes.
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, getIpEndByte(), (byte) (0x90), 0x00, 0x00, 0x01, 0x01};
    }


    /**
     * 确认确认已接收数据传输完成（发送封包crc重复校验,返回结果crc给设备用于校验）
     *
     * @return byte[]
     */
    public byte[] confirmReceiveDataSuccessCrc() {
        // Same layout as requestCrc with code 0x92.
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, getIpEndByte(), (byte) (0x92), 0x00, 0x00, 0x01, 0x01};
    }


    /**
     * 数据更新完成
     *
     * @return byte[]
     */
    public byte[] updateDataSendCompleteSuccessCrc() {
        // Same layout with code 0x9d and final byte 0x01; updateDataSendCompleteFailCrc differs
        // only in that last byte.
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, getIpEndByte(), (byte) (0x9d), 0x00, 0x00, 0x01, 0x01};
    }

    /**
     * 数据更新完成失败
     *
     * @return byte[]
     */
    public byte[] updateDataSendCompleteFailCrc() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, getIpEndByte(), (byte) (0x9d), 0x00, 0x00, 0x01, 0x00};
    }
    ///////////////////////////////////////////////////处理连接以及外部请求的对内指令结束////////////////////////////////////////////


    ///////////////////////////////////////////////////标签信息set/get以及返回///////////////////////////////////////////////////
    /**
     * 设置打印机浓度
     *
     * @param density 浓度等级
     * @return byte[]
     */
    public byte[] setInstructions(int density) {
        //修正，还是按有符号算，在java里面其实是256，加上判断，目前是假设在-256--127范围内的
        if (density < 0) {
            // Adding 256 maps -256..-1 onto 0..255, and the byte cast keeps the same low 8 bits
            // either way, e.g. -1 becomes 255 and is sent as 0xFF; values outside -256..255 are
            // cut to their low byte.
            density = density + 256;
        }
        // The IP octet is placed by hand and XORed into the checksum here, so this 9-byte frame
        // (header, ip, code, length 1, level, checksum, tail) does not go through
        // bytesDataProcessing.
        byte ip = ipByte;
        byte level = (byte) density;
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, ip, CommandConstants.SET_DENSITY, 0x01, level, (byte) (ip ^ CommandConstants.SET_DENSITY ^ 0x01 ^ level), FRAME_END, FRAME_END_TAIL};
    }

    /**
     * 打印机重置浓度协议
     *
     * @return byte[]
     */
    public byte[] setPrinterReset() {
        // Same layout as setInstructions with a fixed value of 0x01; the two 0x01 bytes cancel in
        // the XOR, so the checksum equals ip ^ SET_RESET.
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, getIpByte(), CommandConstants.SET_RESET, 0x01, 0x01, (byte) (getIpByte() ^ CommandConstants.SET_RESET ^ 0x01 ^ 0x01), FRAME_END, FRAME_END_TAIL};
    }

    /**
     * 打印机设置浓度成功协议
     *
     * @return byte[]
     */
    public byte[] setPrinterDensitySuccess() {
        // Reply frames like this one are built by generateData from the constant as stored: header
        // and tail rewritten, no IP octet.
        return generateData(CommandConstants.SET_DENSITY_SUCCESS);
    }

    /**
     * 打印机设置浓度失败协议
     *
     * @return byte[]
     */
    public byte[] setPrinterDensityRefuse() {
        return generateData(CommandConstants.SET_DENSITY_REFUSE);
    }

    /**
     * 打印机重置成功协议
     *
     * @return byte[]
     */
    public byte[] setResetSuccess() {
        return generateData(CommandConstants.RESET_SUCCESS);
    }

    /**
     * 打印机重置失败协议
     *
     * @return byte[]
     */
    public byte[] setResetRefuse() {
        return generateData(CommandConstants.RESET_REFUSE);
    }

    /**
     * 打印机设置标签类型成功协议
     *
     * @return byte[]
     */
    public byte[] setLabelTypeSuccess() {
        return generateData(CommandConstants.SET_LABEL_TYPE_SUCCESS);
    }

    /**
     * 打印机设置标签类型失败协议
     *
     * @return byte[]
     */
    public byte[] setLabelTypeRefuse() {
        return generateData(CommandConstants.SET_LABEL_TYPE_REFUSE);
    }


    /**
     * 获取当前打印机繁忙
     *
     * @return byte[]
     */
    public byte[] getPrinterIsBusy() {
        return generateData(CommandConstants.PRINTER_BUSY);
    }

    /**
     * 获取当前打印机空闲
     *
     * @return byte[]
     */
    public byte[] getPrinterIsFree() {
        return generateData(CommandConstants.PRINTER_FREE);
    }

    /**
     * 返回定位校准成功信息
     *
     * @return byte[]
     */
    public byte[] calibrationSuccess() {
        return generateData(CommandConstants.CALIBRATION_SUCCESS);
    }

    /**
     * 返回定位校准失败信息
     *
     * @return byte[]
     */
    public byte[] calibrationFail() {
        return generateData(CommandConstants.CALIBRATION_FAIL);
    }

    /**
     * 设置自动关机协议
     *
     * @return byte[]
     */
    public byte[] setShutDownTime(int time) {
        // The time becomes the single value byte of a createModeBytes frame, which then gains the
        // IP octet; times above 255 are cut to their low byte.
        return bytesDataProcessing(createModeBytes(time, CommandConstants.SET_AUTO_SHUTDOWN));
    }

    /**
     * 终止打印任务
     *
     * @return byte[]
     */
    public byte[] endPrint() {
        return bytesDataProcessing(CommandConstants.END_PRINT);
    }

    /**
     * 终止打印任务成功
     *
     * @return byte[]
     */
    public byte[] allowEndPrint() {
        return generateData(CommandConstants.ALLOW_END_PRINT);
    }

    /**
     * 终止打印任务失败
     */
    public byte[] refuseEndPrint() {
        return generateData(CommandConstants.REFUSE_PRINT);
    }

    /**
     * 设置自动关机时间成功
     *
     * @return byte[]
     */
    public byte[] setAutoShutDownTimeSuccess() {
        return generateData(CommandConstants.SET_AUTO_SHUTDOWN_SUCCESS);
    }

    /**
     * 查询打印机高级参数
     *
     * @return byte[]
     */
    public byte[] getPrinterAdvancedParameters() {
        return bytesDataProcessing(CommandConstants.GET_ADVANCED_PARAMETERS);
    }

    /**
     * 设置标签类型
     *
     * @param labelType 标签类型
     * @return byte[]
     */
    public byte[] settingLabelType(int labelType) {
        // Same path as setShutDownTime, with the label type as the value byte.
        return bytesDataProcessing(createModeBytes(labelType, CommandConstants.SET_LABEL_TYPE));
    }

    //////////////////////////查询返回操作信息///////////////////////////////////////////////////
    /**
     * 获取当前打印机是否处于空闲状态
     *
     * @return byte[]
     */
    public byte[] getPrinterQueryFree() {
        return bytesDataProcessing(CommandConstants.QUERY_PRINTER_FREE);
    }

    //////////////////////////数据报文相应头///////////////////////////////////////////////////
    /**
     * 打印机不支持该指令
     *
     * @return byte[]
     */
    public byte[] getprinterNotSupported() {
        return generateData(CommandConstants.PRINTER_NOT_SUPPORTED);
    }


    /**
     * 查询打印机序列号成功
     *
     * @return byte[]
     */
    public byte[] getPrinterSerialNumberSuccessHead() {
        // Each call returns a new three-byte array holding the two header bytes and one reply
        // code, with no IP octet or tail.
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x4b};
    }

    /**
     * 查询打印机浓度成功
     *
     * @return byte[]
     */
    public byte[] getPrinterDensitySuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x41};
    }

    /**
     * 查询进行定位校准检测
     *
     * @return byte[]
     */
    public byte[] positioningCalibration() {
        return bytesDataProcessing(CommandConstants.POSITIONING_CALIBRATION);
    }

    /**
     * 查询标签类型成功
     *
     * @return byte[]
     */
    public byte[] getPrinterLabelTypeSuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x43};
    }

    /**
     * 查询当前打印机是否接收报文成功
     *
     * @return byte[]
     */
    public byte[] getPrinterFreeResultSuccess() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, (byte) (0xc4)};
    }

    /**
     * 获取打印机自动关机时间结果
     *
     * @return byte[]
     */
    public byte[] getPrinterAutoShutdownSuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x47};
    }

    /**
     * 查询打印机电压结果
     *
     * @return byte[]
     */
    public byte[] getPrinterElectricitySuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x4A};
    }


    /**
     * 查询打印机类型结果
     *
     * @return byte[]
     */
    public byte[] getPrinterTypeSuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x48};
    }

    /**
     * 查询打印机硬件版本结果
     *
     * @return byte[]
     */
    public byte[] getPrinterHardwareVersionSuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x4C};
    }

    /**
     * 查询打印机固件版结果
     *
     * @return byte[]
     */
    public byte[] getPrinterSoftwareVersionSuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x49};
    }

    /**
     * 获取打印机高级参数返回结果
     *
     * @return byte[]
     */
    public byte[] getPrinterAdvancedParametersSuccessHead() {
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, (byte) (0xdd)};
    }

    /**
     * 获取RFID查询参数
     * @return byte[]
     */
    public byte[] getQueryRfidParameter(){
        // Goes through bytesDataProcessing like the other queries, so the IP octet is inserted.
        return bytesDataProcessing(CommandConstants.QUERY_RFID_PARAMETER);
    }

    /**
     * 获取RFID信息
     * @return byte[]
     */
    public byte[] getPrinterRfidSuccessTimes(){
        return bytesDataProcessing(CommandConstants.GET_RFID_SUCCESS_TIMES);
    }

    /**
     * 获取RFID信息返回头
     * @return byte[]
     */
    public byte[] getPrinterRfidSuccessTimesHeader(){
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x64};
    }

    /**
     * 查询RFID返回头
     * @return byte[]
     */
    public byte[] getQueryRfidSuccessHead(){
        // Same three-byte prefix shape as the other reply heads.
        return new byte[]{FRAME_HEADER, FRAME_HEADER_TAIL, 0x1b};
    }

    /**
     * RFID参数报文非法
     * @return byte[]
     */
    public byte[] illegalRfidParameter(){
        return generateData(CommandConstants.ILLEGAL_RFID_PARAMETER);
    }
    ///////////////////////////////////////////////////标签信息set/get以及返回结束/////////////////////////////////////////////////

    ///////////////////////////////////////////////////打印事件///////////////////////////////////////////////////////////////////

    /**
     * 设置打印纸张高度
     *
     * @param heightByte1 高度第一字节
     * @param heightByte2 高度第二字节
     * @return byte[]
     */
    public byte[] setPageHeight(byte heightByte1, byte heightByte2) {
        // The checksum 0x11 is 0x13 ^ 0x02 (code ^ length),
        // XOR-ed with both height bytes. The IP byte is then inserted and folded into the
        // checksum.
        byte mess[] = {
                FRAME_HEADER,
                FRAME_HEADER_TAIL,
                CommandConstants.PAGE_SIZE,
                0x02,
                heightByte1,
                heightByte2,
                (byte) (0x11 ^ heightByte1 ^ heightByte2),
                FRAME_END,
                FRAME_END_TAIL,
        };
        //添加验证头
        return bytesDataProcessing(mess);

    }

    /**
     * 收到数据打印总量
     */
    public byte[] receivedPrintQuantity() {
        // The acknowledgement frames in this section use generateData and carry no IP octet.
        return generateData(CommandConstants.RECEIVED_PRINT_QUANTITY);
    }

    /**
     * 收到页面高度
     */
    public byte[] receivedPageHeight() {
        return generateData(CommandConstants.RECEIVED_PAGE_HEIGHT);
    }


    /**
     * 开始打印任务
     *
     * @return byte[]
     */
    public byte[] startPrint() {
        // startPrint, startPagePrint and endPagePrint go through bytesDataProcessing, while their
        // allow and refuse counterparts use generateData.
        return bytesDataProcessing(CommandConstants.START_PRINT);
    }

    /**
     * 允许打印任务开始
     *
     * @return byte[]
     */
    public byte[] allowStartPrint() {
        return generateData(CommandConstants.ALLOW_START_PRINT);
    }

    /**
     * 拒绝开始打印任务
     *
     * @return byte[]
     */
    public byte[] refuseStartPrint() {
        return generateData(CommandConstants.REFUSE_START_PRINT);
    }

    /**
     * 开始页打印
     *
     * @return byte[]
     */
    public byte[] startPagePrint() {
        return bytesDataProcessing(CommandConstants.START_PAGE_PRINT);
    }

    /**
     * 允许页打印开始
     *
     * @return byte[]
     */
    public byte[] allowPagePrint() {
        return generateData(CommandConstants.ALLOW_PAGE_PRINT);
    }

    /**
     * 拒绝页打印开始
     *
     * @return byte[]
     */
    public byte[] refusePagePrint() {
        // Uses the same REFUSE_PRINT constant as refuseEndPrint and refuseEndPagePrint, so these
        // three return identical bytes.
        return generateData(CommandConstants.REFUSE_PRINT);
    }

    /**
     * 允许页打印结束
     *
     * @return byte[]
     */
    public byte[] allowEndPagePrint() {
        return generateData(CommandConstants.ALLOW_END_PAGE_PRINT);
    }

    /**
     * 拒绝页打印结束
     *
     * @return byte[]
     */
    public byte[] refuseEndPagePrint() {
        return generateData(CommandConstants.REFUSE_PRINT);
    }

    /**
     * 结束页打印
     */
    public byte[] endPagePrint() {
        return bytesDataProcessing(CommandConstants.END_PAGE_PRINT);
    }

    /**
     * 获取ip尾端
     */
    public byte getIpByte() {
        // Public accessor for the same static octet that getIpEndByte returns.
        return ipByte;
    }
    ///////////////////////////////////////////////////打印事件///////////////////////////////////////////////////////////////////
}
