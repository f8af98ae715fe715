package com.melbebex.www.jcprintersdk;

/**
 * The "link free" flag under its other name: both accessors hand on the one
 * FirmwareUpdateManager that holds it.
 */
public class UpdateStateHolder {

    /**
     * Both accessors return the same singleton, so a cancel set through one is seen through the
     * other.
     */
    public static FirmwareUpdateManager getInstance() {
        return FirmwareUpdateManager.getInstance();
    }

    public static FirmwareUpdateManager sharedInstance() {
        return FirmwareUpdateManager.getInstance();
    }
}
