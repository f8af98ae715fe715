package com.melbebex.www.jcprintersdk.bean;

/**
 * The last printer status the heartbeat saw, so that only changes are reported. The instance
 * fields are -1 until a status frame gave them.
 */
public class HeartStatus {
    /** 0 free, 1 busy. */
    public static int lastFreeOrBusy;
    /** Battery level as the printer reports it. */
    public int electricity = -1;
    /** 0 closed, 1 open. */
    public int coverStatus = -1;
    /** 0 paper present, 1 out of paper. */
    public int paperStatus = -1;
    /** 0 not charging, 1 charging. */
    public int chargeStatus = -1;
}
