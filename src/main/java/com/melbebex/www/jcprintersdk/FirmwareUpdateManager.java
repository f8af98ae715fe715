package com.melbebex.www.jcprintersdk;

/**
 * The one "link free" flag: true while nobody owns the printer stream, so the heartbeat may poll;
 * false while a query, a print job or a firmware transfer talks to the printer. It starts true.
 * <p>
 * The files reach it under many names, here and through UpdateStateHolder. Every setter takes
 * "free" as its argument, whatever its name: each caller passes false when it takes the stream
 * and true on each way out (setBusy(true) and setUpdating(true) end a print, setCancelled(true)
 * ends an upgrade). Every getter answers "free".
 */
public class FirmwareUpdateManager {
    private static final FirmwareUpdateManager INSTANCE = new FirmwareUpdateManager();

    private volatile boolean enabled = true;

    public static FirmwareUpdateManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIdle(boolean free) {
        enabled = free;
    }

    public boolean isIdle() {
        return enabled;
    }

    public void setBusy(boolean free) {
        enabled = free;
    }

    public void setPrintFinished(boolean free) {
        enabled = free;
    }

    public void setFinished(boolean free) {
        enabled = free;
    }

    public void setHeartbeatEnabled(boolean free) {
        enabled = free;
    }

    public boolean isHeartbeatEnabled() {
        return enabled;
    }

    public boolean getHeartbeat() {
        return enabled;
    }

    public boolean getHeartbeatStatus() {
        return enabled;
    }

    public void setPrintingState(boolean free) {
        enabled = free;
    }

    public void setCancelled(boolean free) {
        enabled = free;
    }

    public void setUpdating(boolean free) {
        enabled = free;
    }

    public void setState(boolean free) {
        enabled = free;
    }
}
