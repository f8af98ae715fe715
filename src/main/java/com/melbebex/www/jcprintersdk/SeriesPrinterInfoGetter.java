package com.melbebex.www.jcprintersdk;

/**
 * 按打印机系列的打印机信息获取类 (PrinterInfoFactory): the queries of PrinterInfoGetterImpl, the same
 * for every series.
 */
public class SeriesPrinterInfoGetter extends PrinterInfoGetterImpl {
}
