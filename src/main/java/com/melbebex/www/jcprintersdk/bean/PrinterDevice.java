/*
 * Plain holder for one printer found by the Wi-Fi search, with name, IP and address behind
 * accessors and the port and connected-client count as public fields.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * A printer found by the Wi-Fi search.
 */
public class PrinterDevice {
    private String deviceName;
    private String deviceIp;
    private String deviceAddress;
    /**
     * Public, like connNum, so callers read and write it directly; the three strings go through
     * accessors and stay null until set.
     */
    public int port;
    /** How many clients the printer has connected. */
    public int connNum;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
