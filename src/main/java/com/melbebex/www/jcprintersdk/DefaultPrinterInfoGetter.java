package com.melbebex.www.jcprintersdk;

/**
 * 默认通信协议的打印机信息获取类 (ProtocolAdapterN): the queries of PrinterInfoGetterImpl.
 */
public class DefaultPrinterInfoGetter extends PrinterInfoGetterImpl {
}
