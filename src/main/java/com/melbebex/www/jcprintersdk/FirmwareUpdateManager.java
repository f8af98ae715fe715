package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;

/**
 * The one "link free" flag: true while nobody owns the printer stream, so the heartbeat may poll;
 * false while a query, a print job or a firmware transfer talks to the printer. It starts true.
 * <p>
 * The files reach it under many names, here and through UpdateStateHolder. Every setter takes
 * "free" as its argument, whatever its name: each caller passes false when it takes the stream
 * and true on each way out (setCancelled(true) ends an upgrade). Every getter answers "free".
 * <p>
 * The heartbeat checks the flag and polls under DataSend.sendDataLock, and setting the link busy
 * takes that lock too: a poll that passed the check ends before the one who set it busy goes on.
 */
public class FirmwareUpdateManager {
    /**
     * Created eagerly, so there is one flag for the whole process.
     */
    private static final FirmwareUpdateManager INSTANCE = new FirmwareUpdateManager();

    private volatile boolean enabled = true;

    public static FirmwareUpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only the busy direction takes the lock, so it waits for a heartbeat poll that already saw
     * the link free. Setting it free needs no wait; the volatile write is seen at once.
     */
    private void set(boolean free) {
        if (free) {
            enabled = true;
        } else {
            synchronized (DataSend.sendDataLock) {
                enabled = false;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        set(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIdle(boolean free) {
        set(free);
    }

    public boolean isIdle() {
        return enabled;
    }

    public void setPrintFinished(boolean free) {
        set(free);
    }

    public void setFinished(boolean free) {
        set(free);
    }

    public void setHeartbeatEnabled(boolean free) {
        set(free);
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

    public void setCancelled(boolean free) {
        set(free);
    }

    public void setState(boolean free) {
        set(free);
    }
}
