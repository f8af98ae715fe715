package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Reads settings and state from the printer over the given stream pair. Most getters also take a
 * Callback; the log, test page, device voice, Bluetooth voice and anti-counterfeit key getters
 * take only the streams.
 */
public interface PrinterInfoGetter {

    /**
     * 获取打印机当前电量状态
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 当前电量状态，1 未充电 2 正在充电 3 充满电
     */
    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream,Callback callback);

    /**
     * 获取打印机语言
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 语言类型，0 中文 1 英文
     */
    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * 获取当前打印浓度
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印浓度
     */
    int getPrinterDensity(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     *  获取打印机速度
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return对应的速度
     */
    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * 获取打印模式
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印模式，0 热敏 1 热转印
     */
    int getPrintMode(OutputStream outputStream, InputStream inputStream,Callback callback);

    /**
     * 获取标签类型
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 0 标签纸 1 电子面单
     */
    int getLabelType(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * 获取打印机序列号
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印机序列号
     */
    String getPrinterSn(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * 获取打印机软件版本号
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印机软件版本号
     */
    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * 获取打印机硬件版本号
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 获取打印机硬件版本号
     */
    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * The Wi-Fi configuration comes back as a plain String.
     */
    String getWifiConfig(OutputStream outputStream, InputStream inputStream,Callback callback);


    /**
     * 获取打印机打印区域大小
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 返回打印机宽,长(毫米)
     */
    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream,Callback callback);

    /**
     * The area code comes back as an int.
     */
    int getAreaCode(OutputStream outputStream, InputStream inputStream,Callback callback);



    /**
     * Returns a single parameter map; the caller passes the printer's hardware version.
     */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback,String hardwareVersion);
    /**
     * Returns a list of parameter maps for the same hardware version as getPrinterRfidParameter.
     */
    List<HashMap<String,Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback,String hardwareVersion);

    /**
     * The RFID success counts come back as a key/value map.
     */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream,Callback callback);

    /**
     * 获取打印机日志
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印机曾经历的异常纪录
     */
    LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream);

    /**
     * Returns an int result and takes no Callback.
     */
    int getTestPage(OutputStream outputStream, InputStream inputStream);

    /**
     * 获取打印机蓝牙地址
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印机蓝牙地址
     */
    String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream,Callback callback);

    /**
     * 获取打印机当前连接的网络状态
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 网络状态（0：未连接，1：wifi网络，2：4g网络，3：POT网络，如下载固件等容易断网的操作需要提前切换网络状态）
     */
    int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机的自动关机时间
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 开机，停留状态的最长时间，单位：分钟
     */
    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 获取打印机的音量
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印机的音量
     */
    int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印历史
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 打印历史对象
     */
    HashMap<String,Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);



    /**
     * 获取设备的音量
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 设备的音量
     */
    int getDeviceVoice(OutputStream outputStream, InputStream inputStream);


    /**
     * 蓝牙键音量
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 蓝牙键的音量
     */
    int getBluetoothVoice(OutputStream outputStream, InputStream inputStream);


    /**
     * 防伪key值
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @return 防伪key值
     */
    String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream);



    /**
     * Capability check that pairs with getPrinterRfidSuccessTimes.
     */
    boolean isSupportGetPrinterSuccessRfid();
    /**
     * Capability check for RFID writing.
     */
    boolean isPrinterSupportrWriteRfid();
    /**
     * Capability check that pairs with setLabelMaterial in PrinterInfoSetter.
     */
    boolean isSupportSetMaterial();
    /**
     * Capability check that pairs with getPrintingHistory.
     */
    boolean isSupportGetPrinterHistory();
}
