package com.melbebex.www.jcprintersdk;

/**
 * 默认通信协议的打印机设置类 (ProtocolAdapterN): every setting and the firmware upgrade are those of
 * PrinterInfoSetterImpl for the given protocol version.
 */
public class DefaultPrinterInfoSetter extends PrinterInfoSetterImpl {

    /**
     * The value is passed on unchanged; PrinterInfoSetterImpl builds its frames for it.
     */
    public DefaultPrinterInfoSetter(int printerType) {
        super(printerType);
    }
}
