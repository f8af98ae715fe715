package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.exception.BarFunctionNoSupportException;

import java.io.IOException;

/**
 * Callers must follow a fixed sequence: start the barcode function, set the parameters, print,
 * then end it to return to standard mode. startBarcodeFunction throws
 * BarFunctionNoSupportException when barcode printing is not supported.
 */
public interface BarFunctionControl {

    /**
     * 启动条码打印功能
     * 注：对于使用步骤为：  先开始条码打印功能-->配置条码打印参数-->打印-->关闭条码打印功能
     * @throws BarFunctionNoSupportException 不支持条码打印功能
     * @throws IOException  IO异常
     */
    void startBarcodeFunction() throws BarFunctionNoSupportException, IOException;

    /**
     * 配置条码打印参数
     * 注：对于使用步骤为：  先开始条码打印功能-->配置条码打印参数-->打印-->关闭条码打印功能--》固定配置步骤
     * @throws IOException  IO异常
     */
    void setBarcodeParams(int width, int ratio) throws IOException;

    /**
     * 关闭条码打印功能,返回标准打印模式
     * 注：对于使用步骤为：  先开始条码打印功能-->配置条码打印参数-->打印-->关闭条码打印功能--》固定配置步骤
     * @throws IOException  IO异常
     */
    void endBarcodeFunction() throws IOException;


}
