package com.melbebex.www.jcprintersdk;

/**
 * 打印机信息获取类 (D11PrinterFactory, and the base of LabelPrinter): the queries of
 * PrinterInfoGetterImpl, the same for every printer type.
 */
public class InfoGetterImpl extends PrinterInfoGetterImpl {

    /**
     * printerType is ignored: every type gets the same queries.
     */
    public InfoGetterImpl(int printerType) {
    }
}
