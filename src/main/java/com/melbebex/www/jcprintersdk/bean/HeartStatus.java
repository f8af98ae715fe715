package com.melbebex.www.jcprintersdk.bean;

/**
 * The last printer status the heartbeat saw, so that only changes are reported.
 */
public class HeartStatus {
    /** 0 free, 1 busy. */
    public static int lastFreeOrBusy;
}
