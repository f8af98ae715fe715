package com.melbebex.www.jcprintersdk.bean;

/**
 * The configuration block of a protocol-4 printer. The String fields are flag strings, one
 * character a feature ('1' supported); int[] ranges are {max, min}.
 */
public class ConfigBean {
    public String styleSupport;
    public String lableType;
    public int[] supportAutoClose;
    /**
     * The order is {max, min}: speed[0] is the upper bound and speed[1] the lower.
     */
    public int[] speed;
    public String language;
    public String printerModel;
    public String voiceSupport;
    public String rfidSupport;
    public String slicer;
    public String superRfid;
    public int printerWidth;
    /** 1 left, 2 both sides, 3 right. */
    public int printerPosition;
    public int printerDpi;
}
