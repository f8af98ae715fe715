package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes settings to the printer over the given stream pair. Most setters take the value first,
 * then the streams, then the callback, and return an int. setPrinterDensity takes the printer's
 * hardware version before the density, and setLabelType its software version after the type.
 */
public interface PrinterInfoSetter {
    /**
     * 设置语言
     *
     * @param language     语言类型，0 中文 1 英文
     * @param outputStream 写的输出流
     * @param inputStream  读的输入流
     * @param callback     回调
     */
    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机速度
     *
     * @param speed        速度值
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);
    /**
     * 一键配网
     *
     * @param ssid         要连接的wifi名称
     * @param password     要连接的wifi密码
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置设备音量
     * @param value          音量0~10
     * @param callback      回调
     * @param outputStream 输出流
     * @param inputStream 输入流
     */
    int setVolumeLevel(int value, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置打印机打印浓度
     *
     * @param density      浓度值
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setPrinterDensity( String hardwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机打印模式
     *
     * @param printMode    打印模式
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印机标签类型
     *
     * @param labelType    标签模式值
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback);



    /**
     * 定位校准
     *
     * @param paramValue   校准参数
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setPositioningCalibration(int paramValue, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置打印机自动关机
     *
     * @param time         自动关机时长，0 永不关机 >0 时长 XX power_saving_timeout
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback);



    /**
     * 设置防伪灵敏度
     *
     * @param level        防伪打印灵敏度0~3
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置材料类型
     *
     * @param type         材料类型
     * @param callback     回调
     * @param outputStream 输出流
     * @param inputStream  输入流
     */
    int setLabelMaterial(int type, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 打印机复位
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置主控板固件升级
     *
     * @param productInfo        产品类型ID
     * @param romVersion         固件版本号
     * @param romBuffer          rom字节流
     * @param callback           回调
     * @param outputStream 输出流
     * @param updateInputStream 输入流
     */
    void setUpdateFirmwareRequest(String productInfo,  String model, String romVersion, byte[] romBuffer,String crc, OutputStream outputStream, InputStream updateInputStream, UpDateDeviceSoftWareCallback callback);

    /**
     * Has the same parameters as setUpdateFirmwareRequest; it is the main control board upgrade
     * path.
     */
    void setMainControlPanelUpgrade(String productInfo,  String model, String romVersion, byte[] romBuffer,String crc, OutputStream outputStream, InputStream updateInputStream, UpDateDeviceSoftWareCallback callback);

    /**
     * Counterpart of setUpdateFirmwareRequest, and takes no arguments.
     */
    void cancelUpdateFirmwareRequest();

    /**
     * Counterpart of setMainControlPanelUpgrade, and takes no arguments.
     */
    void cancelMainControlPanelUpgrade();

    /**
     * 设置设备的音量值
     */
    int setDeviceVoice(int volumeLevel, OutputStream outputStream, InputStream inputStream);
    /**
     * 设置蓝牙键的音量值
     */
    int setBluetoothVoice(int volumeLevel, OutputStream outputStream, InputStream inputStream);
}
