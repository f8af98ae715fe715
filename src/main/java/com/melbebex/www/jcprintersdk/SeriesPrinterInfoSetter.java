package com.melbebex.www.jcprintersdk;

/**
 * 按打印机系列的打印机设置类 (PrinterInfoFactory): every setting and the firmware upgrade are those
 * of PrinterInfoSetterImpl, the series standing for its protocol version.
 */
public class SeriesPrinterInfoSetter extends PrinterInfoSetterImpl {

    /**
     * No check happens here, and every series value goes to PrinterInfoSetterImpl unchanged.
     */
    public SeriesPrinterInfoSetter(int series) {
        super(series);
    }
}
