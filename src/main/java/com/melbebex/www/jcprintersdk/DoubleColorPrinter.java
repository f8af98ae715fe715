package com.melbebex.www.jcprintersdk;

/**
 * A protocol-V3 task for printers that can print in two colours: a two-colour job has the
 * printer's smaller two-colour buffer to fill, so its pages are sent against that.
 */
public abstract class DoubleColorPrinter extends ProtocolV3PrinterTask {
    /**
     * 打印颜色, 0: 单色, 1: 双色
     */
    public int printColor = 0;
    /**
     * 双色打印时打印机缓存的行数
     */
    public int doubleColorCacheSize = 0;

    /**
     * maxPacket is picked only in setPrintColor, so set this first; a cache size set after the
     * colour does not change the buffer pages are sent against.
     */
    public void setDoubleColorCacheSize(int doubleColorCacheSize) {
        this.doubleColorCacheSize = doubleColorCacheSize;
    }

    /**
     * Sets the job's colour (1 two colours) and the buffer its pages are sent against: the
     * two-colour cache when the printer has one, else the single-colour cache.
     */
    public void setPrintColor(int color) {
        this.printColor = color;
        // If any check fails the single-colour cache is used, so setting colour 0 again restores
        // initialMaxPacket.
        this.maxPacket = color == 1 && colorSupport > 0 && doubleColorCacheSize > 0 ? doubleColorCacheSize : initialMaxPacket;
    }
}
