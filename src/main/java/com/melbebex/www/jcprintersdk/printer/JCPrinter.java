/*
 * Manages one label-printer session: it connects over Bluetooth or Wi-Fi, works out the model from
 * handshake replies, picks a driver object, and runs print jobs on a single-thread executor that
 * is replaced for each job. connectBluetooth chooses by device name between XinbeiyangPrinter,
 * DzPrinterCore, BluetoothPrinterAdapter and a generic BluetoothConnection, while connectWifi
 * opens a WifiConnection. The generic links then pass through checkPrinterConnection,
 * detectPrinterType, createPrinterDriver or ConfigurablePrinter, and finally a heartbeat thread.
 * printerType, printerInfo, heartbeatThread and connectMode are static and shared by all
 * instances, and most methods branch on printerType. A job runs startJob, then commitDataLists or
 * commitBitmapData to fill PrintJobManager's queue, then endPrint or cancelPrint; printState is 1
 * after startJob, 2 after a pause, 3 while ending or cancelling, 4 after a print error and 0
 * otherwise.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.BasePrinterFactory;
import com.melbebex.www.jcprintersdk.BasePrinterTask;
import com.melbebex.www.jcprintersdk.BitmapPrintController;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.melbebex.www.jcprintersdk.BluetoothPrinterAdapter;
import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.ConfigurablePrinter;
import com.melbebex.www.jcprintersdk.DetongPrinterCore;
import com.melbebex.www.jcprintersdk.DoubleColorPrinter;
import com.melbebex.www.jcprintersdk.DzPrinterCore;
import com.melbebex.www.jcprintersdk.FirmwareUpdateManager;
import com.melbebex.www.jcprintersdk.GapDetectPrintTask;
import com.melbebex.www.jcprintersdk.HeartbeatThread;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.SnbcPrintTask;
import com.melbebex.www.jcprintersdk.Type1025Driver;
import com.melbebex.www.jcprintersdk.Type1792Driver;
import com.melbebex.www.jcprintersdk.Type2049Driver;
import com.melbebex.www.jcprintersdk.Type2304Driver;
import com.melbebex.www.jcprintersdk.Type2560Driver;
import com.melbebex.www.jcprintersdk.Type256Driver;
import com.melbebex.www.jcprintersdk.Type260Driver;
import com.melbebex.www.jcprintersdk.Type2816Driver;
import com.melbebex.www.jcprintersdk.Type3584Driver;
import com.melbebex.www.jcprintersdk.Type3840Driver;
import com.melbebex.www.jcprintersdk.Type4096Driver;
import com.melbebex.www.jcprintersdk.Type4352Driver;
import com.melbebex.www.jcprintersdk.Type4608Driver;
import com.melbebex.www.jcprintersdk.Type4864Driver;
import com.melbebex.www.jcprintersdk.Type4865Driver;
import com.melbebex.www.jcprintersdk.Type5120Driver;
import com.melbebex.www.jcprintersdk.Type512Driver;
import com.melbebex.www.jcprintersdk.Type513Driver;
import com.melbebex.www.jcprintersdk.Type768Driver;
import com.melbebex.www.jcprintersdk.Type770Driver;
import com.melbebex.www.jcprintersdk.Type771Driver;
import com.melbebex.www.jcprintersdk.Type772Driver;
import com.melbebex.www.jcprintersdk.Type774Driver;
import com.melbebex.www.jcprintersdk.Type775Driver;
import com.melbebex.www.jcprintersdk.WifiConnection;
import com.melbebex.www.jcprintersdk.XinbeiyangPrinter;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one printer session. Instance fields carry the link, the driver, the callbacks and the job
 * state, but the static fields below are shared, so two JCPrinter objects would see and overwrite
 * each other's printer type, cached info and heartbeat.
 */
public class JCPrinter {
    // 当前连接方式 0 蓝牙 1 wifi
    public static int connectMode = 0;

    /**
     * Generic Bluetooth or Wi-Fi link used by the handshake, the driver setters and the print task
     * streams; the DzPrinterCore, BluetoothPrinterAdapter and XinbeiyangPrinter paths never assign
     * it and talk through printerDriver instead.
     */
    public volatile PrinterConnection connection;
    /**
     * Driver chosen after connecting; its getPrintTask, getSetter and getInfoReader carry every
     * model-specific exchange. Many methods return -1 or report an error code while it is null.
     */
    public volatile BasePrinterFactory printerDriver;
    public Callback callback;
    /**
     * Error callbacks from reportErrorCode and PrintJobManager are posted here, so in those paths
     * the user callback runs on the main looper whatever thread raised the error.
     */
    public final Handler callbackHandler;
    /**
     * Static model code, -1 until a printer answers. The values 99, 52993 and 53249 are set by the
     * dedicated paths in connectBluetooth; other values come from detectPrinterType and may be
     * rewritten by createPrinterDriver.
     */
    public static volatile int printerType = -1;
    /**
     * Static, so a reconnect or a second instance replaces it; closeConnection and closePrinter
     * stop it with setRunning(false), and isConnected falls back on its running flag when no
     * application is set.
     */
    public static HeartbeatThread heartbeatThread;
    /**
     * Filled only for drivers of protocol version 4 or above in checkPrinterConnection;
     * isRfidSupported reads its rfidSupport string.
     */
    public ConfigBean configBean;

    /**
     * Assigned only by initFontFiles; connectWifi requires it, the Bluetooth adapters receive it,
     * and isConnected uses it for the availability check.
     */
    public Application application;

    //打印机支持颜色模式，0 为单色
    public volatile int colorSupport = 0;

    /**
     * Static cache of versions and capability flags; a version of "-1" or "-2" makes the version
     * getters query the printer again. refreshData is called on each successful handshake and in
     * clearConnection.
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    //设备地址
    public String deviceAddress = "";
    //打印机设备名称
    public volatile String deviceName = "";

    //记录状态 用于区分状态 如：打印中、未打印中
    public volatile int printState = 0;

    /**
     * Used only to delay the lifecycle-callback removal in removeDetongLifecycleCallbacks by one
     * second.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    //最后一次连接时间
    public long lastConnectTime = 0L;

    private static final String TAG = "JCPrinter";

    // 打印任务队列的线程池
    public ExecutorService printExecutor = null;

    /**
     * Owns the page queue and worker of the current job; created once per JCPrinter and reused,
     * with restartPrintLoop or restartPrintLoopAsync emptying its queue at each job start.
     */
    public final PrintJobManager jobManager = new PrintJobManager();

    /**
     * User callback of the current job, set by startJob. PrintJobManager has its own field of the
     * same name that wraps this one and forwards progress, pause and cancel events to it.
     */
    public PrintCallback printCallback;

    /**
     * Set by initFontFiles to the external files path plus "font"; initImageProcessing falls back
     * to it when given no font directory.
     */
    public String fontDirectory = "";

    /**
     * Last label type given to setLabelType or startJob; commitPrintData passes it to
     * generatePageData for every text page.
     */
    public int labelType;

    /**
     * Keeps the connection callback; application stays null until initFontFiles runs, so a Wi-Fi
     * connect before that fails.
     */
    public JCPrinter(Callback callback) {
        this.callback = callback;
        callbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 判断打印机连接状态  0：连接   -1：中断
     */
    public int checkConnectionState() {
        // Types 99 and 52993 ask their own drivers; every other type sends the connect instruction
        // over the generic link and returns DataSend's result as the state.
        if (printerType == 99) {
            //德佟
            return isDzPrinterOnline() ? 0 : -1;
        }
        if (printerType == 52993) {
            return isBluetoothPrinterReady() ? 0 : -1;
        }
        if (isConnected()) {
            return DataSend.printerConnectInstructionSend(connection.getOutputStream(), connection.getInputStream(), callback, false);
        } else {
            return -1;
        }
    }

    //==========================================  以下是一些通用的工具函数 ==========================================

    public final boolean isBluetoothPrinterReady() {
        // The cast throws when the driver is another type or null, and the catch turns that into
        // false; only connect state 3 counts as ready.
        try {
            BluetoothPrinterAdapter printerAdapter = (BluetoothPrinterAdapter) printerDriver;
            if (printerAdapter.getConnectState() == 3) {
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * 判断德佟打印机状态
     */
    public final boolean isDzPrinterOnline() {
        if (printerDriver == null) return false;
        // The cast assumes a DzPrinterCore driver, which checkConnectionState ensures by testing
        // type 99 first; Disconnected and Connecting count as offline, any other state as online.
        IDzPrinter.PrinterState state = ((DzPrinterCore) printerDriver).getPrinter().getPrinterState();
        if (state == null) return false;
        if (state.equals(IDzPrinter.PrinterState.Disconnected) ||
                state.equals(IDzPrinter.PrinterState.Connecting)) {
            return false;
        }

        return true;
    }

    /**
     * 检测通道连接状态  false：中断   true：连接
     */
    public final boolean isConnected() {
        // Checks run from cheap to costly: a null link, a closed link or a missing stream fail at
        // once; then the application's availability test, or without an application the heartbeat
        // flag, or as the last resort whether the Bluetooth adapter is on.
        if (connection == null) {
            return false;
        }
        if (!connection.isConnected() || connection.getOutputStream() == null || connection.getInputStream() == null) {
            SdkLogger.info(JCPrinter.class.getSimpleName(), "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        }
        if (application != null) {
            return connection.isAvailable(application);
        } else if (heartbeatThread != null) {
            return heartbeatThread.isRunning();
        } else {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
    }

    /**
     * True for the three types served by their own driver classes; setPrintMode returns -3 and
     * getRfidParameters returns defaults for them without talking to the printer.
     */
    public final boolean isSpecialModel() {
        return (printerType == 99 ||
                printerType == 52993 || printerType == 53249);
    }

    /**
     * Integer division groups types by their high byte, e.g. 775 / 256 = 3 and 1025 / 256 = 4, so
     * the types 768 to 1023 count as series three.
     */
    public final boolean isSeriesThree() {
        return (printerType / 256) == 3;
    }

    /**
     * 重置一些变量
     */
    public final void resetState() {
        // Picks the close routine from the current printerType, so it must run before printerType
        // is changed; every routine ends in clearConnection, which sets printerType back to -1.
        deviceAddress = "";

        if (printerType == 99) {
            // 德佟
            closePrinterSafely(true);
        } else if (printerType == 52993) {
            closeBluetoothSppPrinter();
        } else if (printerType == 53249) {
            // 新北洋
            closeXinbeiyangPrinter();
        } else {
            closeConnection();
        }
    }

    /**
     * Resets session identity plus the shared static printerInfo and printerType; it leaves
     * connection, printerDriver and the heartbeat untouched.
     */
    public final void clearConnection() {
        deviceName = "";
        deviceAddress = "";
        printerInfo.refreshData();
        printerType = -1;
        colorSupport = 0;
        configBean = null;
    }

    /**
     * Errors from the cast or the driver are swallowed, so clearConnection runs in every case;
     * with detach true the driver's callback is set to null before closing.
     */
    public final void closePrinterSafely(boolean detach) {
        try {
            if (((DzPrinterCore) printerDriver).getPrinter().isPrinterOpened()) {
                if (detach) {
                    ((DzPrinterCore) printerDriver).setCallback(null);
                }
                ((DzPrinterCore) printerDriver).getPrinter().closePrinter();
            }
        } catch (Exception ex) {
        }

        clearConnection();
    }

    /**
     * The link is closed and nulled only while it still reports connected, so a link that already
     * dropped stays assigned until a new one replaces it.
     */
    public final void closeConnection() {
        if (heartbeatThread != null) {
            heartbeatThread.setRunning(false);
            heartbeatThread = null;
        }
        if (connection != null) {
            if (connection.isConnected()) {
                connection.close();
                connection = null;
            }
        }

        if (printerDriver != null) {
            printerDriver = null;
        }

        clearConnection();
    }

    /**
     * Any failure, including a driver of another type or no driver, is ignored so that the session
     * fields are still cleared.
     */
    public final void closeBluetoothSppPrinter() {
        try {
            BluetoothPrinterAdapter printerAdapter = (BluetoothPrinterAdapter) printerDriver;
            printerAdapter.disconnect();
        } catch (Exception ex) {
        }

        clearConnection();
    }

    /**
     * Expects a non-null connection; checkPrinterConnection calls it only after isConnected
     * passed. It leaves printerDriver and printerType as they are and fires onDisConnect.
     */
    public final void disconnectAndNotify() {
        if (!connection.isConnected()) {
            return;
        }

        connection.close();
        printerInfo.refreshData();
        callback.onDisConnect();
    }

    //发送通道获取
    public final OutputStream getOutputStream() {
        // Null when no generic link exists, as on the dedicated driver paths.
        if (connection == null) {
            return null;
        }
        return connection.getOutputStream();
    }

    //接收通道获取
    public final InputStream getInputStream() {
        if (connection == null) {
            return null;
        }
        return connection.getInputStream();
    }

    /**
     * Runs one second later on the main thread: it gets the current Application through
     * ActivityThread.currentApplication, reads the non-public callback list by reflection and
     * unregisters entries of the named class. The method returns true at once, before the removal
     * runs, and a reflection failure is only logged.
     */
    public final boolean removeDetongLifecycleCallbacks() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> activityThreadClass =
                            Class.forName("android.app.ActivityThread");
                    Method method = activityThreadClass.getMethod("currentApplication");
                    Application app = (Application) method.invoke(null);
                    Class<?> applicationClass = Class.forName("android.app.Application");
                    Field mActivityLifecycleCallbacksField =
                            applicationClass.getDeclaredField("mActivityLifecycleCallbacks");
                    mActivityLifecycleCallbacksField.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> activities =
                            (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacksField.get(app);
                    for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : activities) {
                        if (activityLifecycleCallbacks.getClass().getCanonicalName() != null &&
                                activityLifecycleCallbacks.getClass().getCanonicalName().equals("com.dothantech.common.c")) {
                            SdkLogger.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                            app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                        }
                    }
                } catch (Exception ex) {
                    SdkLogger.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " +
                            ex.getMessage());
                }
            }
        }, 1000);

        return true;
    }

    /**
     * A fresh HeartStatus is installed in CommandConstants before the new thread starts,
     * FirmwareUpdateManager is enabled, and the thread runs on ThreadUtil's shared single-thread
     * pool.
     */
    public final void startHeartbeatTask(PrinterConnection connection, Callback callback, byte[] command, int printerType, int connectType, int version) {
        if (heartbeatThread != null) {
            heartbeatThread = null;
        }
        CommandConstants.heartStatus = new HeartStatus();

        heartbeatThread = new HeartbeatThread(connection, callback, command, printerType, connectType, version);
        heartbeatThread.setRunning(true);
        FirmwareUpdateManager.getInstance().setEnabled(true);
        ThreadUtil.getSingleThreadPool().execute(heartbeatThread);
    }

    /**
     * 重置打印状态
     */
    public void resetPrintState() {
        // Only the field changes; a push-mode worker sees 0 on its next pass and leaves its loop.
        this.printState = 0;
    }

    public static int getConnectMode() {
        return connectMode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 获取打印宽度
     */
    public float getPaperWidth() {
        // Defaults to 8.0 whenever no driver width is available, including types 52993 and 53249
        // and drivers whose print task is not a BasePrinterTask.
        float printWidth = 8.0f;

        if (printerType == 99) {
            if (printerDriver instanceof DzPrinterCore) {
                printWidth = ((DetongPrinterCore) printerDriver.getPrintTask()).getPrintWidth();
            }
        } else if (printerType != 53249
                && printerType != 52993) {
            if (printerDriver != null) {
                if (printerDriver.getPrintTask() instanceof BasePrinterTask) {
                    printWidth = ((BasePrinterTask) printerDriver.getPrintTask()).getPrintWidth();
                }
            }
        }

        return printWidth;
    }

    /**
     * 获取硬件版本
     */
    public String getHardwareVersion() {
        // Type 52993 never queries and gets "-3". Otherwise the cached version is returned unless
        // it is "-1" or "-2", in which case it is read from the printer and stored in the static
        // printerInfo.
        if (printerType == 52993) {
            return "-3";
        }

        String version = printerInfo.getPrinterHardwareVersion();
        // Inside the else branch below a local printerInfo shadows the static field, so
        // JCPrinter.printerInfo names the static one there; the final return reads the static
        // field again because the local is out of scope.
        if (version.equals("-1") || version.equals("-2")) {
            if (printerType == 99) {
                if (checkConnectionState() != 0) {
                    printerInfo.setPrinterHardwareVersion("-1");
                    return printerInfo.getPrinterHardwareVersion();
                }

                if (printerDriver == null) {
                    return "-1";
                }

                version = ((DzPrinterCore) printerDriver).getPrinter().getPrinterInfo().deviceVersion;

                if (TextUtils.isEmpty(version)) {
                    printerInfo.setPrinterHardwareVersion("-1");
                    return printerInfo.getPrinterHardwareVersion();
                }

                printerInfo.setPrinterHardwareVersion(version);
            } else {
                if (printerDriver == null || !isConnected()) {
                    printerInfo.setPrinterHardwareVersion("-1");
                    return printerInfo.getPrinterHardwareVersion();
                }
                // FirmwareUpdateManager is disabled for the info exchange and enabled again once
                // the result is stored.
                FirmwareUpdateManager.getInstance().setEnabled(false);

                PrinterInfo printerInfo = getPrinterInformation();

                // When the combined reply reports -3 from getIsSupportGetPrinterInfo, the hardware
                // version is fetched with its own call; otherwise the whole returned record is
                // copied into the static cache.
                if (printerInfo.getIsSupportGetPrinterInfo() == -3) {
                    version = printerDriver.getInfoReader().getPrinterHardWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                    JCPrinter.printerInfo.setPrinterHardwareVersion(version);
                } else {
                    JCPrinter.printerInfo.setData(printerInfo);
                }
                FirmwareUpdateManager.getInstance().setEnabled(true);
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * Uses the generic link's streams directly, so it needs both a driver and a non-null
     * connection.
     */
    public final PrinterInfo getPrinterInformation() {
        return printerDriver.getInfoReader().getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
    }

    /**
     * Three outcomes: special models get the default parameters built with false; a connected
     * generic printer gets the driver's reply, read after the hardware version is cached; anything
     * else gets the defaults built with true. FirmwareUpdateManager is enabled again on each path.
     */
    public HashMap getRfidParameters() {
        FirmwareUpdateManager.getInstance().setEnabled(false);
        HashMap rfidParams = new HashMap(7);

        if (isSpecialModel()) {
            rfidParams.putAll(RfidDataUtil.getDefaultRfidParam(false));
        } else {
            FirmwareUpdateManager.getInstance().setEnabled(false);
            BasePrinterFactory driver = printerDriver;
            if (driver != null && isConnected()) {
                getHardwareVersion();

                HashMap<String, Object> printerRfidParameter;
                // Holding DataSend.sendDataLock keeps this exchange from interleaving with other
                // locked sends on the same streams.
                synchronized (DataSend.sendDataLock) {
                    printerRfidParameter = driver.getInfoReader().getPrinterRfidParameter(
                            connection.getOutputStream(),
                            connection.getInputStream(),
                            callback,
                            printerInfo.getPrinterHardwareVersion());
                }

                FirmwareUpdateManager.getInstance().setEnabled(true);
                return printerRfidParameter;
            }
            rfidParams.putAll(RfidDataUtil.getDefaultRfidParam(true));
        }

        FirmwareUpdateManager.getInstance().setEnabled(true);

        return rfidParams;
    }

    /**
     * 获取软件版本
     */
    public String getSoftwareVersion() {
        // Same scheme as getHardwareVersion for the software version; on the DzPrinterCore path an
        // empty reply is stored as "-1" instead of returning early.
        if (printerType == 52993) {
            return "-3";
        }

        String version = printerInfo.getPrinterSoftwareVersion();

        if (version.equals("-1") || version.equals("-2")) {
            if (printerType == 99) {
                if (checkConnectionState() != 0) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                    return printerInfo.getPrinterSoftwareVersion();
                }

                version = ((DzPrinterCore) printerDriver).getPrinter().getPrinterInfo().softwareVersion;

                if (TextUtils.isEmpty(version)) {
                    version = "-1";
                }

                printerInfo.setPrinterSoftwareVersion(version);
            } else {
                if (printerDriver == null || !isConnected()) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                    return printerInfo.getPrinterSoftwareVersion();
                }
                FirmwareUpdateManager.getInstance().setEnabled(false);
                PrinterInfo printerInfo = getPrinterInformation();
                if (printerInfo.getIsSupportGetPrinterInfo() == -3) {
                    version = printerDriver.getInfoReader().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);

                    JCPrinter.printerInfo.setPrinterSoftwareVersion(version);
                } else {
                    JCPrinter.printerInfo.setData(printerInfo);
                }
                FirmwareUpdateManager.getInstance().setEnabled(true);
            }
        }

        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * printState is forced to 0 in finally, overriding the 3 that endPrintJob sets, and also when
     * the manager throws.
     */
    public boolean endPrint() {
        try {
            if (jobManager == null) {
                return false;
            }
            return jobManager.endPrintJob();
        } finally {
            printState = 0;
        }
    }

    /**
     * With no font directory the call uses the literal first argument "fontFamilyPath" and the
     * directory set by initFontFiles, which is empty if that was never called.
     */
    public int initImageProcessing(String jniLibsPath, String fontDir) {
        if (TextUtils.isEmpty(fontDir)) {
            LogFileUtils.d(TAG, "initImageProcessingDefault default path " + this.fontDirectory);
            return JcImageSdkApi.initImageProcessingDefault("fontFamilyPath", this.fontDirectory);
        } else {
            LogFileUtils.d(TAG, "initImageProcessingDefault default path " + fontDir);
            return JcImageSdkApi.initImageProcessingDefault(jniLibsPath, fontDir);
        }
    }

    /**
     * Any exception counts as not writable. The answer comes from a live exchange each time, and
     * commitPrintData calls this once per page that carries EPC data.
     */
    public boolean isRfidWritable() {
        try {
            if (printerDriver != null && isConnected()) {
                return printerDriver.getInfoReader().isPrinterSupportrWriteRfid();
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * 判断是否支持RFID功能
     */
    public boolean isRfidSupported() {
        // Config-driven printers decide from the first two characters of rfidSupport, e.g. "01" or
        // "10" gives true and "00" gives false.
        if (printerDriver != null && printerDriver instanceof ConfigurablePrinter) {
            if (configBean == null || TextUtils.isEmpty(configBean.rfidSupport)) {
                return false;
            }

            return (configBean.rfidSupport.charAt(0) == '1' || configBean.rfidSupport.charAt(1) == '1');
        }

        // Types 512, 513 and 514 skip the checks below and rely on the hardware version number,
        // true from 3.0 upward, after making sure the version is cached.
        if (!(printerType == 512) && !(printerType == 514) && !(printerType == 513)) {
            // Series three and types 2816, 4608 and 4096 answer from the cached flags without
            // refreshing them.
            if (isSeriesThree() || printerType == 2816 || printerType == 4608 || printerType == 4096) {
                return printerInfo.getIsSupportGetPrinterInfo() != 0 || printerInfo.isSupportRfid();
            }

            // Any type that reaches this list and is not in it has no RFID support.
            if (!(printerType == 1024) && !(printerType == 1792)
                    && !(printerType == 3840) && !(printerType == 4352)
                    && !(printerType == 3584) && !(printerType == 5120)
                    && !(printerType == 1025) && !(printerType == 2049)
                    && !(printerType == 2050) && !(printerType == 2051)
                    && !(printerType == 2052) && !(printerType == 2304)
                    && !(printerType == 2560) && !(printerType == 4864)
                    && !(printerType == 4865)) {
                return false;
            }
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                // Refreshes the printer info through the driver while the link is up. No driver,
                // or a link that is down, means no RFID.
                if ((printerDriver != null && isConnected())) {
                    printerInfo.setData(getPrinterInformation());
                } else {
                    return false;
                }
            }

            // With the flag at 0 the cached isSupportRfid value is the answer.
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                return printerInfo.isSupportRfid();
            } else {
                // 不支持获取打印机信息时，默认有rfid
                printerInfo.setSupportRfid(true);
                return printerInfo.isSupportRfid();
            }
        } else {
            getHardwareVersion();
            return printerInfo.getPrinterHardwareVersionNumber() >= 3.0;
        }

    }

    /**
     * Any failure, including a driver of another type, is ignored so that clearConnection still
     * runs.
     */
    public final void closeXinbeiyangPrinter() {
        try {
            XinbeiyangPrinter xbyPrinter = (XinbeiyangPrinter) printerDriver;
            xbyPrinter.disconnect();
        } catch (Exception ex) {
        }

        clearConnection();
    }


    /*
     *  断开打印机连接
     */
    public void closePrinter() {
        // The heartbeat is stopped first for every type, then the close step follows printerType.
        // Only the 52993 path and the generic path fire onDisConnect; the DzPrinterCore and
        // XinbeiyangPrinter paths clear state without a callback.
        SdkLogger.info(TAG, "close", "外部调用");
        deviceAddress = "";

        if (heartbeatThread != null) {
            heartbeatThread.setRunning(false);
            heartbeatThread = null;
        }

        if (printerType == 99) {
            if (printerDriver == null) {
                clearConnection();
                return;
            }

            SdkLogger.info(TAG, "close", "关闭德佟打印机");

            if (((DzPrinterCore) printerDriver).getPrinter().isPrinterOpened()) {
                ((DzPrinterCore) printerDriver).getPrinter().closePrinter();
            }

            clearConnection();
            return;
        }


        if (printerType == 52993) {
            try {
                BluetoothPrinterAdapter printerAdapter = (BluetoothPrinterAdapter) printerDriver;
                printerAdapter.disconnect();
            } catch (Exception ex) {
            }

            clearConnection();
            callback.onDisConnect();
            return;
        }

        if (printerType == 53249) {
            if (printerDriver == null) {
                clearConnection();
                return;
            }

            SdkLogger.info(TAG, "close", "关闭新北洋打印机");

            // This path closes the driver's client directly instead of calling disconnect, and an
            // IOException is only printed.
            if (((XinbeiyangPrinter) printerDriver).client != null) {
                try {
                    ((XinbeiyangPrinter) printerDriver).client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            clearConnection();
            return;
        }

        if (connection == null) {
            clearConnection();
            callback.onDisConnect();
            return;
        }

        if (connection.isConnected()) {
            connection.close();
        }

        if (printerDriver != null) {
            printerDriver = null;
        }

        clearConnection();
        callback.onDisConnect();
    }


    /*
     *  取消打印
     */
    public boolean cancelPrint() {
        // As with endPrint, printState ends at 0 whatever cancelPrintJob returned or threw.
        try {
            if (jobManager == null) {
                return false;
            }
            return jobManager.cancelPrintJob();
        } finally {
            printState = 0;
        }
    }

    /**
     * 设置总张数
     *
     * @param numOfPrints 张数
     */
    public void setTotalQuantity(int numOfPrints) {
        // Does nothing without a driver; otherwise the count goes to the current print task.
        if (printerDriver != null) {
            printerDriver.getPrintTask().setTotalQuantityOfPrints(numOfPrints);
        }
    }

    /**
     * 分发配网信息
     *
     * @param ssid     wifi名称
     * @param password wifi密码
     */
    public synchronized int configureDistributionNetwork(String ssid, String password) {
        // Returns -3 without sending when the session runs over Wi-Fi. Otherwise the SSID and
        // password go through the driver's setter with no callback, and any exception, including
        // one from a null driver or connection, leaves the result at -1.
        if (connectMode == 1) {
            FirmwareUpdateManager.getInstance().setEnabled(true);
            return -3;
        }

        int ret = -1;
        try {
            FirmwareUpdateManager.getInstance().setEnabled(false);
            ret = printerDriver.getSetter().setBluetoothDistributionNetwork(ssid, password, connection.getOutputStream(), connection.getInputStream(), null);
        } catch (Exception e) {

        } finally {
            FirmwareUpdateManager.getInstance().setEnabled(true);
        }

        return ret;
    }

    /**
     * 打印机设置纸张尺寸
     */
    public final int setLabelType(int type) {
        // The type is stored before anything else, so commitPrintData uses it even if the printer
        // rejects it. The generic path needs a live link, refreshes both versions, and sends the
        // setting with the software version under sendDataLock; it returns -1 when not connected,
        // else the setter's result.
        this.labelType = type;

        if (printerType == 99) {
            return ((DetongPrinterCore) printerDriver.getPrintTask()).setLabelType(type);
        }

        if (printerType == 52993) {
            return ((BitmapPrintController) printerDriver.getPrintTask()).setLabelType(type);
        }

        if (printerDriver == null || !isConnected()) {
            FirmwareUpdateManager.getInstance().setEnabled(true);
            return -1;
        }

        FirmwareUpdateManager.getInstance().setEnabled(false);

        getHardwareVersion();
        getSoftwareVersion();

        synchronized (DataSend.sendDataLock) {
            type = printerDriver.getSetter().setLabelType(type, JCPrinter.printerInfo.getPrinterSoftwareVersion(), connection.getOutputStream(), connection.getInputStream(), callback);
        }

        FirmwareUpdateManager.getInstance().setEnabled(true);
        return type;
    }

    /**
     * 设置打印模式
     */
    public int setPrintMode(int type) {
        // Returns -3 for the special models and -1 without a live link; otherwise the setter's
        // status, with FirmwareUpdateManager disabled around the exchange.
        if (isSpecialModel()) {
            return -3;
        }
        if (printerDriver == null || !isConnected()) {
            return -1;
        }

        FirmwareUpdateManager.getInstance().setEnabled(false);
        int status = printerDriver.getSetter().setPrintMode(type, connection.getOutputStream(), connection.getInputStream(), callback);
        FirmwareUpdateManager.getInstance().setEnabled(true);

        return status;
    }

    /**
     * The old session is closed first, while printerType still names its type. Without an
     * application from initFontFiles, or with an empty host, it fires onDisConnect and returns -1.
     */
    public int connectWifi(String host, int port) {
        resetState();

        connectMode = 1;
        deviceAddress = host;

        if (!TextUtils.isEmpty(host) && application != null) {
            WifiConnection wifiConnection = new WifiConnection(host, port);
            this.connection = wifiConnection;
            // Checked after the connection field is set, so a Wi-Fi-off failure leaves the new,
            // unconnected WifiConnection assigned.
            if (!WifiSupport.isOpenWifi(this.application)) {
                callback.onDisConnect();
                return -1;
            }

            if (wifiConnection.getSocket() != null) {
                if (wifiConnection.getSocket().isConnected()) {
                    wifiConnection.close();
                }
            }

            if (!wifiConnection.connect()) {
                callback.onDisConnect();
                return -1;
            }

            // Type 1 marks the Wi-Fi path: checkPrinterConnection then reads the extra packet
            // block, and createPrinterDriver passes it to the drivers that take a connect type.
            return checkPrinterConnection(1);
        }
        callback.onDisConnect();
        return -1;
    }

    /**
     * 连接蓝牙打印机，通过设备接口获取
     */
    public synchronized int connectBluetooth(String macAddress) {
        // Chooses among five paths by device name, tested in this order: XinbeiyangPrinter
        // prefixes, DzPrinterCore patterns, the BluetoothPrinterAdapter pattern, a refused prefix,
        // and finally the generic BluetoothConnection handshake. Returns 0 on success and -1 on
        // failure.
        connectMode = 0;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        // Any running discovery is stopped before one of the connect attempts below starts.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        device.getBondState();

        String deviceName = device.getName();
        // All patterns are matched case-insensitively against the whole name; this one takes S or
        // T, one digit, a dash and 8 to 12 digits, e.g. "S1-12345678".
        String regexTSeries = "^[ST]\\d-\\d{8,12}$";
        // B, two 1s, an optional letter, a dash and 8 to 12 digits, e.g. "B11A-1234567890".
        String regex = "^B[1]{2}[a-zA-Z]?-\\d{8,12}$";
        String regex50 = "^B[5][0][a-zA-Z]?-\\d{8,12}$";// B50-xxxxxxxxxx
        // U, two digits, an optional letter, a dash and 8 to 12 digits, e.g. "U12-12345678".
        String regexU = "^U\\d{2}[a-zA-Z]?-\\d{8,12}$";
        String m90RegexBT = "^JC-M[9][0]-\\d{8,12}$"; // JC-M90 蓝牙名称

        // B3, an underscore and 4 to 6 digits, e.g. "B3_12345".
        String regexModel5 = "^B[3]_\\d{4,6}$";

        // Used with find() and a leading ^, so only the start of the name is tested, e.g.
        // "RF-BHS01" matches.
        String regexFrete = "^RF-BHS";


        // A device without a cached name gets onDisConnect and -1 before any path is tried.
        if (TextUtils.isEmpty(deviceName)) {
            callback.onDisConnect();
            return -1;
        }
        boolean isTSeriesDevice = Pattern.compile(regexTSeries, Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        boolean isB1Device = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        boolean isB50Device = Pattern.compile(regex50, Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        boolean isM90TDevice = Pattern.compile(m90RegexBT, Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        boolean isUDevice = Pattern.compile(regexU, Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        boolean isDetongDevice = isB1Device || isB50Device || isUDevice || isTSeriesDevice || isM90TDevice;
        boolean isModel5TDevice = Pattern.compile(regexModel5, Pattern.CASE_INSENSITIVE).matcher(deviceName).matches();
        boolean isFreteDevice = Pattern.compile(regexFrete, Pattern.CASE_INSENSITIVE).matcher(deviceName).find();
        // Prefix tests are case-sensitive and run before the patterns, so a name such as
        // "T2-12345678", which also fits the first pattern, goes to XinbeiyangPrinter; "T2S" names
        // already pass the "T2" test.
        boolean isXinbeiyangDevice = (deviceName.startsWith("T2")
                || deviceName.startsWith("BTP")
                || deviceName.startsWith("T2S"));

        if (isXinbeiyangDevice) {
            deviceAddress = macAddress;
            // The old type is saved because resetState sets printerType to -1; when the last
            // session used this same driver type the code waits one second after closing it.
            int type = printerType;
            resetState();
            if (type == 53249) {
                SystemClock.sleep(1000);
            }
            printerDriver = new XinbeiyangPrinter(this.application, callback);
            deviceAddress = macAddress;
            if (!((XinbeiyangPrinter) printerDriver).connect(deviceAddress)) {
                resetState();
                return -1;
            }
            printerType = 53249;
            deviceAddress = macAddress;
            this.deviceName = deviceName;
            return 0;
        }

        //如果是B50 B1机型，走另一套连接、数据发送流程
        if (isDetongDevice) {
            resetState();
            printerDriver = new DzPrinterCore(callback);
            deviceAddress = macAddress;

            // The printer is opened by SPP address, and the lifecycle removal is scheduled
            // whatever the open result.
            boolean openBtRet = ((DzPrinterCore) printerDriver).getPrinter().openPrinterByAddress(new IDzPrinter.PrinterAddress(deviceAddress, IDzPrinter.AddressType.SPP));
            // keep the DETONG sdk from tracking the activity lifecycle in background
            removeDetongLifecycleCallbacks();
            // Type 99 is set even when opening failed; the resetState below then runs the type-99
            // close step on a null driver, whose error is swallowed, and clearConnection returns
            // the type to -1.
            printerType = 99;
            if (openBtRet) {
                printerType = 99;
                deviceAddress = macAddress;
                this.deviceName = deviceName;
                return 0;
            } else {
                printerDriver = null;
                resetState();
                return -1;
            }
        }

        if (isModel5TDevice) {
            // The two branches differ only in closing the old session first, which happens when
            // checkConnectionState reports a live link. Both fire onConnectSuccess and keep type
            // 52993 only when the adapter connects.
            if (checkConnectionState() == 0) {
                resetState();

                printerDriver = new BluetoothPrinterAdapter(this.application);
                boolean connected = ((BluetoothPrinterAdapter) printerDriver).connect(macAddress);
                if (connected) {
                    deviceAddress = macAddress;
                    printerType = 52993;
                    this.deviceName = deviceName;
                    callback.onConnectSuccess(deviceAddress, connectMode);
                    return 0;
                } else {
                    printerDriver = null;
                    resetState();
                    return -1;
                }
            } else {
                printerDriver = new BluetoothPrinterAdapter(this.application);

                boolean connected = ((BluetoothPrinterAdapter) printerDriver).connect(macAddress);
                printerType = 52993;
                if (connected) {
                    deviceAddress = macAddress;
                    printerType = 52993;
                    this.deviceName = deviceName;
                    callback.onConnectSuccess(deviceAddress, connectMode);
                    return 0;
                } else {
                    printerDriver = null;
                    resetState();
                    return -1;
                }
            }
        } else if (isFreteDevice) {
            // Names starting with that prefix are refused with -1 and no callback.
            return -1;
        }

        // Example: a second call 1,500 ms after a successful connect gives isTimeout false; with
        // the same address, a connected link and a heartbeat object, the code waits 2 s and
        // returns 0 if the heartbeat still runs and FirmwareUpdateManager is enabled.
        boolean isTimeout = ((System.currentTimeMillis() - lastConnectTime) >= 3000);
        boolean isReady = (deviceAddress != null && deviceAddress.equals(macAddress)
                && connection != null && connection.isConnected());

        // 同一设备3秒内重复连接且心跳仍在运行时，直接返回成功
        if (isReady && !isTimeout && heartbeatThread != null) {
            try {
                Thread.sleep(2000);
                if (heartbeatThread.isRunning()
                        && FirmwareUpdateManager.getInstance().isEnabled()) {
                    SdkLogger.info(TAG, "openPrinterByAddress", "return 0");
                    return 0;
                }
            } catch (Exception ex) {
            }
        }

        // Reached also when the two-second wait found the heartbeat stopped; the old session is
        // then closed and the connect starts over.
        colorSupport = 0;
        resetState();

        deviceAddress = macAddress;
        this.connection = new BluetoothConnection(macAddress);
        // printerType reads 256 during the handshake; checkPrinterConnection overwrites it once
        // the printer acknowledges, and resetState above needed the previous value first.
        printerType = 256;
        this.deviceName = deviceName;
        if (connection.connect()) {
            // One second passes between the socket connect and the first handshake write.
            SystemClock.sleep(1000);
            int result = this.checkPrinterConnection(0);
            if (result == 0) {
                // Only a successful handshake stamps lastConnectTime, which drives the
                // three-second shortcut above.
                lastConnectTime = System.currentTimeMillis();
            }
            // The receiver is registered after every handshake attempt, whatever its result, as
            // long as an application is known.
            if (application != null) {
                registerBluetoothReceiver(application);
            }
            return result;
        }
        // A failed socket connect clears the identity fields but leaves the failed
        // BluetoothConnection in connection.
        clearConnection();
        callback.onDisConnect();
        return -1;
    }

    /**
     * Listens for discovery start, ACL disconnect and adapter state changes, though
     * bluetoothReceiver acts only on the state change.
     */
    public final void registerBluetoothReceiver(Application app) {
        //注册蓝牙广播
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        app.registerReceiver(bluetoothReceiver, intentFilter);
    }

    /**
     * Acts only when the adapter reports STATE_OFF: it unregisters itself through the delivering
     * context and closes the link if the session is Bluetooth. A null action throws inside the try
     * and is ignored.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (!action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (btState == BluetoothAdapter.STATE_OFF) {
                        context.unregisterReceiver(bluetoothReceiver);
                        if (connection != null && getConnectMode() == 0) {
                            connection.close();
                        }
                        SdkLogger.warn(JCPrinter.class.getSimpleName(), "onReceive", "收到关闭蓝牙广播");
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /*
     * WIFI/蓝牙打印机测试连接
     * */
    public final int checkPrinterConnection(int connectType) {
        // Handshake for the generic link: classify the connect reply, read the model, read the
        // status block from version 2, build the driver, apply status and config fields, then
        // announce success and start a heartbeat. Returns 0, -1, or -3 when the printer answers
        // busy.
        try {
            if (!isConnected()) {
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            int connectStatus, version = 0;
            int index = -1;

            byte[] checkResult = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
            // The reply variant sets the protocol version, V0 giving 0, V1 giving 1 and V2 giving
            // 2; the status block below may raise it further.
            if (DataCheck.isContainData(checkResult, CommandConstants.CONNECT_ACK_V0)) {

                connectStatus = 0;

            } else if (DataCheck.isContainData(checkResult, CommandConstants.CONNECT_ACK_V1)) {

                connectStatus = 0;
                version = 1;

            } else if (DataCheck.isContainData(checkResult, CommandConstants.CONNECT_ACK_V2)) {

                connectStatus = 0;
                version = 2;

            } else if (DataCheck.isContainData(checkResult, CommandConstants.CONNECT_ACK_FIRMWARE_ERROR)) {

                /* 固件错误 */
                connectStatus = -4;

            } else if (DataCheck.isContainDataHead(checkResult, CommandConstants.BUSY_RESPONSE_HEAD, 8)) {

                /* BUSY */
                connectStatus = -3;

            } else {

                /* 返回的数据不对 */
                connectStatus = -1;

            }

            // A firmware-error reply still proceeds with the connect and fires onFirmErrors only
            // after success is announced.
            if (connectStatus == 0 || connectStatus == -4) {
                printerType = detectPrinterType(connectType);
                if (-1 == printerType) {
                    disconnectAndNotify();

                    return -1;
                }
            } else if (-1 == connectStatus) {
                disconnectAndNotify();

                return -1;
            } else {
                SdkLogger.info(JCPrinter.class.getSimpleName(), "checkPrinterConnect", "打印机忙碌-退出连接");

                disconnectAndNotify();

                // The link is closed before -3 is returned, so callers can tell a busy printer
                // from other failures.
                return -3;
            }

            // Stays a zero-filled 80-byte array below version 2, where no status field is read.
            byte[] status = new byte[80];
            if (version >= 2) {
                status = DataSend.getPrinterStatusData(getOutputStream(), getInputStream());
                index = DataResloveUtil.getByteIndexOf(status, CommandConstants.PRINTER_STATUS_HEAD);
                if (index != -1) {
                    // The byte three past the header, kept as statusLength below, gates the fields
                    // read: 13 or more for color support and protocol version, 10 or more for
                    // packet parameters, above 15 for the Wi-Fi block.
                    if (status[index + 3] >= 13) {
                        colorSupport = ByteResolveUtil.resloveSupportColor(status, index);
                        int tempVersion = ByteResolveUtil.resloveProtocolVersion(status, index);
                        // Only a positive protocol version overrides the reply version, e.g. a V2
                        // reply with a reported 4 leads to ConfigurablePrinter.
                        if (tempVersion > 0) {
                            version = tempVersion;
                        }
                    }
                }
            }

            // From version 4 the type switch is skipped, so printerType keeps the value from
            // detectPrinterType.
            if (version >= 4) {
                printerDriver = new ConfigurablePrinter(version);
            } else {
                printerDriver = createPrinterDriver(connectType, version, callback);
            }

            // A null driver here means createPrinterDriver found no family for the detected type.
            if (printerDriver == null) {
                resetState();
                callback.onDisConnect();
                return -1;
            }


            if (version >= 2) {
                try {
                    // Type 775 drivers receive the software version, which getSoftwareVersion
                    // reads over the same link and caches.
                    if (printerType == 775 && (printerDriver instanceof Type775Driver)) {
                        ((Type775Driver) printerDriver).setSoftwareVersion(getSoftwareVersion());
                    }

                    // The cast throws for a driver whose task is not a ProtocolV3PrinterTask, so
                    // such drivers get none of the settings below.
                    ProtocolV3PrinterTask protocolV3PrinterTask = (ProtocolV3PrinterTask) printerDriver.getPrintTask();
                    // This read happens before the index check below, so index == -1 reads
                    // status[2], which only the checks on index use. Any exception in this block
                    // is caught and logged, and the connection still reports success.
                    byte statusLength = status[index + 3];
                    if (index != -1) {
                        // Cache sizes and color support are set first; the packet parameters from
                        // the status block may then be overwritten by the Wi-Fi block below.
                        int singleColorMaxCacheSize = ByteResolveUtil.resloveSingleColorMaxCacheSize(status, index);
                        int printerRecvDataMaxSize = ByteResolveUtil.reslovePacketSize(status, index);
                        protocolV3PrinterTask.setCacheSize(singleColorMaxCacheSize, printerRecvDataMaxSize);

                        protocolV3PrinterTask.setColorSupport(colorSupport);

                        if (status[index + 3] >= 10) {
                            int sendByteCount = ByteResolveUtil.resloveSendPacketLength(status, index);
                            int sendPacketInterval = ByteResolveUtil.reslovePacketInterval(status, index);
                            protocolV3PrinterTask.setPacketParams(sendByteCount, sendPacketInterval);
                        }

                        if (colorSupport > 0) {
                            int doubleColorCacheSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(status, index);
                            if (printerDriver.getPrintTask() instanceof DoubleColorPrinter) {
                                ((DoubleColorPrinter) printerDriver.getPrintTask()).setDoubleColorCacheSize(doubleColorCacheSize);
                            }
                        }
                    }

                    // On Wi-Fi the packet size follows a variable-length field: with a length byte
                    // L at index + 20 and a byte M at index + 21 + L, interLength = L + 1 + M.
                    if (connectType == 1 && index != -1 && statusLength > 15) {
                        int headCount = status[index + 19];
                        int interLength = ByteUtil.byte2int(status[index + 20]) + 1 + ByteUtil.byte2int(status[index + 20 + ByteUtil.byte2int(status[index + 20]) + 1]);
                        // Two bytes read big-endian; e.g. L = 2 and M = 3 give interLength 6, so
                        // dataSize comes from index + 27 and index + 28 (0x01, 0x20 gives 288) and
                        // dataSizeType from index + 29.
                        int dataSize = (ByteUtil.byte2int(status[index + 19 + interLength + 2]) << 8) + ByteUtil.byte2int(status[index + 19 + interLength + 3]);
                        int dataSizeType = ByteUtil.byte2int(status[index + 19 + interLength + 4]);
                        protocolV3PrinterTask.setPacketParams(dataSize, dataSizeType);
                    }

                    // Version 4 drivers need the config block; a missing header or an unparsable
                    // config ends the connect with resetState, onDisConnect and -1.
                    if (version >= 4) {
                        byte[] configData = DataSend.getPrinterConfigData(getOutputStream(), getInputStream());
                        int configIndex = DataResloveUtil.getByteIndexOf(configData, CommandConstants.PRINTER_CONFIG_HEAD);

                        if (configIndex == -1) {
                            resetState();
                            callback.onDisConnect();
                            return -1;
                        }

                        if (printerDriver instanceof ConfigurablePrinter) {
                            configBean = ByteResolveUtil.reslovePrinterConfig(configData, configIndex);

                            if (configBean == null) {
                                resetState();
                                callback.onDisConnect();
                                return -1;
                            } else {
                                ((ConfigurablePrinter) printerDriver).setConfig(configBean);
                            }
                        }
                    }
                } catch (Exception ex) {
                    SdkLogger.info(TAG, "checkPrinterConnect", "set packet param error");
                }
            }

            // On success the cached info is refreshed and onConnectSuccess fires before the
            // heartbeat starts.
            printerInfo.refreshData();
            callback.onConnectSuccess(deviceAddress, connectMode);

            // Version 3 and up use the V3 heartbeat command with the real version; older versions
            // go through startHeartbeat, which skips types it does not list.
            if (version >= 3) {
                //连接成功后 开启心跳
                startHeartbeatTask(connection, callback, CommandConstants.HEARTBEAT_COMMAND_V3, printerType, connectType, version);
            } else {
                startHeartbeat(connectType, callback);
            }
            if (connectStatus == -4) {
                callback.onFirmErrors();
            }
            return 0;
        } catch (PrinterException ex) {
            // Only PrinterException is caught here; it fires onDisConnect without closing the
            // link.
            callback.onDisConnect();
            return -1;
        }
    }

    /*
     * 根据code 取对应的打印机数据适配层
     * */
    public final BasePrinterFactory createPrinterDriver(int connectType, int version, Callback callback) {
        // Exact types map to their driver first; 770, 772 and 774 take connectType instead of the
        // protocol version. Other types fall to the family mapping below, which also rewrites the
        // static printerType.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
                return new Type256Driver(version);
            case 260:
            case 262:
                return new Type260Driver(version);
            case 512:
            case 514:
            case 1536:
                return new Type512Driver(version);
            case 513:
                return new Type513Driver(version);
            case 768:
            case 769:
                return new Type768Driver(version);
            case 770:
                return new Type770Driver(connectType);
            case 771:
            case 776:
                return new Type771Driver(version);
            case 772:
                return new Type772Driver(connectType);
            case 774:
                return new Type774Driver(connectType);
            case 775:
                return new Type775Driver(version);
            case 1025:
                return new Type1025Driver(version);
            case 1792:
                return new Type1792Driver(version);
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                return new Type2049Driver(version);
            case 2304:
                return new Type2304Driver(version);
            case 2560:
                return new Type2560Driver(version);
            case 2816:
                return new Type2816Driver(version);
            case 3584:
                return new Type3584Driver(version);
            case 3840:
                return new Type3840Driver(version);
            case 4096:
                return new Type4096Driver(version);
            case 4352:
                return new Type4352Driver(version);
            case 4608:
                return new Type4608Driver(version);
            case 4864:
                return new Type4864Driver(version);
            case 4865:
                return new Type4865Driver(version);
            case 5120:
                return new Type5120Driver(version);
            default:
                break;
        }
        SdkLogger.debug(PrintJobManager.class.getSimpleName(), "conn", "走默认配置");

        // Clearing the low byte gives the family, e.g. 779 >> 8 << 8 = 768, which becomes type 775
        // with protocol version 2 or more and 771 below that.
        int originPType = printerType >> 8 << 8;
        if (originPType == 768) {
            if (version >= 2) {
                printerType = 775;
                return new Type775Driver(version);
            }
            printerType = 771;
            return new Type771Driver(version);
        } else if (originPType == 256) {
            if (version >= 2) {
                printerType = 260;
                return new Type260Driver(version);
            }
            printerType = 256;
            return new Type256Driver(version);
        } else if (originPType == 512 || originPType == 1536) {
            printerType = 512;
            return new Type512Driver(version);
        } else if (originPType == 1024) {
            printerType = 1025;
            return new Type1025Driver(version);
        } else if (originPType == 1792) {
            printerType = 1792;
            return new Type1792Driver(version);
        } else if (originPType == 2048) {
            printerType = 2049;
            return new Type2049Driver(version);
        } else if (originPType == 2304) {
            printerType = 2304;
            return new Type2304Driver(version);
        } else if (originPType == 2560) {
            printerType = 2560;
            return new Type2560Driver(version);
        } else if (originPType == 4096) {
            // The 4096 family is served by Type775Driver.
            printerType = 4096;
            return new Type775Driver(version);
        } else if (originPType == 2816) {
            printerType = 2816;
            return new Type2816Driver(version);
        } else if (originPType == 4608) {
            printerType = 4608;
            return new Type4608Driver(version);
        } else if (originPType == 3584) {
            printerType = 3584;
            return new Type3584Driver(version);
        } else if (originPType == 5120) {
            printerType = 5120;
            return new Type5120Driver(version);
        } else if (originPType == 3840) {
            printerType = 3840;
            return new Type3840Driver(version);
        } else if (originPType == 4352) {
            printerType = 4352;
            return new Type4352Driver(version);
        } else if (originPType == 4864) {
            printerType = 4864;
            // For this family a Wi-Fi session gets Type4865Driver and Bluetooth gets
            // Type4864Driver, while printerType stays 4864.
            if (connectMode == 1) {
                return new Type4865Driver(version);
            }
            return new Type4864Driver(version);
        }

        // A family not listed returns null, which checkPrinterConnection turns into a failed
        // connect.
        return null;
    }

    /*
     * 连接后开启心跳监测
     * */
    public final void startHeartbeat(int connectType, Callback callback) {
        // Only the listed types get the plain heartbeat with version 0; others, such as 4864 and
        // 4865, run without one on this path.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 774:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                startHeartbeatTask(connection, callback, CommandConstants.HEARTBEAT_COMMAND, printerType, connectType, 0);
                break;
            default:
                break;
        }

    }

    /*
     * 根据返回的数据 判断打印机型号
     * */
    public final int detectPrinterType(int connectType) {
        // Sends the type command and extracts the reply part carrying its header; no matching
        // header gives -1, otherwise DataCheck turns the bytes into a type code.
        byte[] typeResult = DataSend.printerTypeGetterInstructionSend(connection.getOutputStream(),
                connection.getInputStream(), CommandConstants.PRINTER_TYPE_COMMAND, 8, callback, false);
        byte[] tmpType = DataCheck.parseContainHeadData(typeResult, CommandConstants.PRINTER_TYPE_COMMAND);
        if (tmpType == null) {
            return -1;
        } else {
            return DataCheck.checkPrinterType(tmpType);
        }
    }


    /**
     * 开始打印任务
     *
     * @param density     打印密度
     * @param labelType   纸张类型
     * @param printMode   打印模式
     * @param needDensity 为 false 时不进行密度设置
     * @param color       打印颜色
     * @param callback    打印回调
     */
    public void startJob(int density, int labelType, int printMode,
                          boolean needDensity, int color, PrintCallback callback) {
        // Steps run in order, and any failure reports an error and returns with printState at 0:
        // label type, print mode, density, color, gap height, then the worker starts. Without a
        // driver it reports 5888, which the callback sees as 23.
        if (printerDriver == null) {
            reportErrorCode(5888, callback);
            return;
        }
        SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        // FirmwareUpdateManager is disabled here; the generic setters below enable it again when
        // done, so it is disabled once more before the density step.
        FirmwareUpdateManager.getInstance().setEnabled(false);
        SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);
        // Any state other than 0 means a job is running, paused or failing; it is reported as
        // 2304, seen as 9 after the shift.
        if (printState != 0) {
            SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" + printState);
            reportErrorCode(2304, callback);
            return;
        }

        // State 1 is what commitDataLists and commitBitmapData require before they accept pages.
        printState = 1;
        this.printCallback = callback;
        int tmpResult = 0;

        if (printerType == 99) {
            this.labelType = labelType;
            tmpResult = ((DetongPrinterCore) printerDriver.getPrintTask()).setLabelType(labelType);
        } else if (printerType == 52993) {
            this.labelType = labelType;
            tmpResult = ((BitmapPrintController) printerDriver.getPrintTask()).setLabelType(labelType);
        } else if (printerType == 53249) {
            tmpResult = ((SnbcPrintTask) printerDriver.getPrintTask()).setLabelType(labelType);
        } else {
            try {
                tmpResult = setLabelType(labelType);
            } catch (Exception ex) {
                SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + ex.getMessage());
                reportErrorCode(5888, callback);
                return;
            }

            // A -1 from setLabelType is followed by a probe write and a fresh isConnected check; a
            // lost link reports 5888, a live one falls to the 2304 error below.
            if (tmpResult == -1) {
                try {
                    getOutputStream().write(CommandConstants.PROBE_COMMAND);
                } catch (Exception ex) {
                    reportErrorCode(5888, callback);
                    return;
                }

                if (!isConnected()) {
                    reportErrorCode(5888, callback);
                    return;
                }
            }
        }

        // Label-type results map to codes whose high byte the callback sees: -4 gives 4352 (17),
        // -3 gives 4096 (16), -2 or -1 gives 2304 (9).
        if (tmpResult == -4) {
            reportErrorCode(4352, callback);
            return;
        } else if (tmpResult == -3) {
            reportErrorCode(4096, callback);
            return;
        } else if (tmpResult == -2 || tmpResult == -1) {
            reportErrorCode(2304, callback);
            return;
        }

        // Types 99 and 52993 skip print mode; XinbeiyangPrinter returns a boolean that maps to 0
        // or -1.
        if (printerType == 99 || printerType == 52993) {
            tmpResult = 0;
        } else if (printerType == 53249) {
            if (!((XinbeiyangPrinter) printerDriver).setPrintMode(printMode)) {
                tmpResult = -1;
            } else {
                tmpResult = 0;
            }
        } else {
            tmpResult = setPrintMode(printMode);
        }

        // Print-mode results: -3 gives 7936 (31), -2 gives 2304 (9), -1 gives 4608 (18).
        if (tmpResult == -3) {
            reportErrorCode(7936, callback);
            return;
        } else if (tmpResult == -2) {
            reportErrorCode(2304, callback);
            return;
        } else if (tmpResult == -1) {
            reportErrorCode(4608, callback);
            return;
        }

        FirmwareUpdateManager.getInstance().setEnabled(false);

        if (needDensity) {
            if (printerType == 99) {
                ((DetongPrinterCore) printerDriver.getPrintTask()).setDensity(density);
                tmpResult = 0;
            } else if (printerType == 52993) {
                ((BluetoothPrinterAdapter) printerDriver).setDensity(density);
                tmpResult = 0;
            } else if (printerType == 53249) {
                // This type accepts densities 0 to 30; anything outside sets -3 without calling
                // the printer.
                if (density < 0 || density > 30) {
                    tmpResult = -3;
                } else {
                    if (((SnbcPrintTask) printerDriver.getPrintTask()).setDensity(density)) {
                        tmpResult = 0;
                    } else {
                        tmpResult = -1;
                    }
                }
            } else {
                tmpResult = printerDriver.getSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density,
                        connection.getOutputStream(), connection.getInputStream(), this.callback);
            }
        } else {
            tmpResult = 0;
        }

        // -4 and -3 call the callback directly with 19 or 30 and the current state but let the job
        // continue; only -2 and -1 abort it.
        if (tmpResult == -4) {
            callback.onError(19, printState);
        } else if (tmpResult == -3) {
            callback.onError(30, printState);
        } else if (tmpResult == -2 || tmpResult == -1) {
            reportErrorCode(2304, callback);
            return;
        }

        // Strategy 2 and above let the print task pull pages through NeedDataCallBack; lower
        // values push queued pages from the worker loop.
        int printStrategy = printerDriver.getPrintStrategy();

        // A two-color request on a printer that reported no color support is lowered to single
        // color before it reaches the task.
        if (printerDriver.getPrintTask() instanceof DoubleColorPrinter) {
            if (colorSupport == 0) {
                if (color == 1) {
                    SdkLogger.info(TAG, "startJob", "不支持双色打印设置为单色打印color:" + color);
                    color = 0;
                }
            }
            ((DoubleColorPrinter) printerDriver.getPrintTask()).setPrintColor(color);
        }

        // Gap-detecting tasks get the measured height now; a null reply leaves the task unchanged.
        if (printerDriver.getPrintTask() instanceof GapDetectPrintTask) {
            int[] labelChinkInfo = DataSend.getPrinterChinkHeight(getOutputStream(), getInputStream());
            if (labelChinkInfo != null) {
                ((GapDetectPrintTask) printerDriver.getPrintTask()).setLabelChinkHeight(labelChinkInfo[0]);
            }
        }

        if (printStrategy >= 2) {
            jobManager.restartPrintLoopAsync();
        } else {
            // The loop is restarted first so its executor exists, then the task's startJob opens
            // the job on the printer.
            jobManager.restartPrintLoop();
            jobManager.startPrinting();
        }
    }

    /**
     * printState drops to 0 at once, then onError is posted to the main thread with the code
     * shifted right by 8 and state 3, e.g. 5888 becomes 23; a null callback is skipped.
     */
    public final void reportErrorCode(int errorCode, PrintCallback callback) {
        SdkLogger.debug(JCPrinter.class.getSimpleName(), "handleErrorCode", errorCode);
        printState = 0;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(errorCode >> 8, 3);
                }
            }
        });
    }

    /*
     *  添加打印数据
     */
    public void commitDataLists(List<String> printData, List<String> printDataList,
                                List<String> epcList) {

        // Pages are taken only in state 1 or 2. Both lists must be non-empty and equal in length,
        // and a non-empty EPC list must match too; a mismatch reports 6 with state 0 and drops the
        // whole batch.
        SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "print size " + printData.size());

        if (printState == 2) {
            SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "点击了pause正在提交数据");
        } else if (printState != 1) {
            return;
        }

        if (!printData.isEmpty() && !printDataList.isEmpty()) {
            int errorCode = 0;
            if (printData.size() != printDataList.size()) {
                if (printCallback != null) {
                    printCallback.onError(6, 0);
                }
                errorCode = 1541;
            }

            if (!epcList.isEmpty() && printData.size() != epcList.size()) {
                if (printCallback != null) {
                    printCallback.onError(6, 0);
                }
                errorCode = 1541;
            }

            if (errorCode != 0) {
                return;
            }

            jobManager.commitPrintData(printData.toArray(new String[0]),
                    printDataList.toArray(new String[0]), epcList.toArray(new String[0]));
        }
    }

    /*
     *  添加图片打印数据
     */
    public void commitBitmapData(int type, Bitmap bitmap, float labelWidth, float labelHeight,
                                 int printQuantity, int labelType, int labelGap,
                                 int printMode, int antiCount, String epcData) {
        // Bitmap pages are accepted only in state 1 or 2, and a null bitmap is ignored without a
        // callback.
        SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        if (printState == 2 || printState == 1) {
            if (bitmap == null) {
                return;
            }
            jobManager.commitBitmapData(type, bitmap, labelWidth, labelHeight, printQuantity, labelType,
                    labelGap, printMode, antiCount, epcData);
        }
    }

    /**
     * Holds the page queue shared by the commit calls and the single worker thread; queueLock is
     * the monitor the worker waits on while paused and that cancel and restart notify.
     */
    public class PrintJobManager {
        /**
         * A deque, so a page the task did not finish can go back to the front and be retried
         * before newer pages.
         */
        public final LinkedBlockingDeque<PagePrintTask> taskQueue;
        public final Object queueLock;
        /**
         * Page numbers start at 1 on each restart and grow by one per committed page; the loops
         * pass the current value to onBufferFree.
         */
        public final AtomicInteger pageIndex;

        /**
         * Wraps the user callback in JCPrinter.printCallback. Inside this class the bare name
         * printCallback means this wrapper, so its onError(int) calls go through the
         * pause-or-cancel logic below.
         */
        public final PrintCallback printCallback = new PrintCallback() {

            @Override
            public void onProgress(int index, int printQuantity, HashMap<String, Object> hashMap) {
                JCPrinter.this.printCallback.onProgress(index, printQuantity, hashMap);
            }

            @Override
            public void onError(int errorCode) {
                SdkLogger.warn(PrintJobManager.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));
                // State 4 is set before deciding, which lets pausePrint accept the call below.
                printState = 4;
                // Errors the checker marks as pausing keep the job and report state 2; all others
                // end the worker and report state 3, cancelling the job unless the checker says to
                // keep it.
                if (CommandConstants.ErrorCodeChecker.shouldPause(errorCode)) {
                    PrintJobManager.this.pausePrint();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            JCPrinter.this.printCallback.onError(errorCode >> 8, 2);
                        }
                    });
                } else {
                    // cancelPrintJob already ends at state 0; the assignment below gives the same
                    // state when the job is kept.
                    if (!CommandConstants.ErrorCodeChecker.shouldKeepJob(errorCode)) {
                        PrintJobManager.this.cancelPrintJob();
                    }
                    printState = 0;
                    if (printExecutor != null) {
                        printExecutor.shutdownNow();
                    }
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            JCPrinter.this.printCallback.onError(errorCode >> 8, 3);
                        }
                    });
                }
            }

            // Calls that carry a state argument are dropped here.
            @Override
            public void onError(int errorCode, int printState) {

            }

            @Override
            public void onRibbonUsed(double ribbonLen) {
                JCPrinter.this.printCallback.onRibbonUsed(ribbonLen);
            }

            @Override
            public void onPause(boolean pause) {
                JCPrinter.this.printCallback.onPause(pause);
            }

            @Override
            public void onResume(boolean resume) {
                JCPrinter.this.printCallback.onResume(resume);
            }

            @Override
            public void onBufferFree(int pageIndex, int bufferSize) {
                JCPrinter.this.printCallback.onBufferFree(pageIndex, bufferSize);
            }

            @Override
            public void onConcelJob(boolean success) {
                JCPrinter.this.printCallback.onConcelJob(success);
            }
        };

        /**
         * taskQueue is unbounded, so commits never block on it; the workers ask for more pages
         * while four or fewer wait.
         */
        public PrintJobManager() {
            taskQueue = new LinkedBlockingDeque<>();
            queueLock = new Object();
            pageIndex = new AtomicInteger();
        }

        // 逐页提交任务
        public void restartPrintLoop() {
            // Push mode: restarts page numbering, empties the queue and replaces any previous
            // worker before starting a new loop thread.
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            pageIndex.set(1);

            taskQueue.clear();

            ExecutorService service = printExecutor;
            // notifyAll wakes a worker waiting on queueLock before the old pool is shut down.
            if (service != null) {
                synchronized (queueLock) {
                    queueLock.notifyAll();
                }
                service.shutdownNow();
                // Waits until the old worker has ended, so it never runs beside the new one nor
                // clears the field that holds the new pool.
                while (!service.isTerminated()) {
                    SystemClock.sleep(10);
                }
            }

            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            // A paused worker blocks here until cancel or a restart notifies
                            // queueLock, then rechecks the state.
                            if (printState == 2) {
                                synchronized (queueLock) {
                                    queueLock.wait();
                                }
                            }

                            SdkLogger.info(TAG, "startJob", "判断printState：" + printState);

                            // State 0 or 3 ends the loop; cancel, endPrint, reportErrorCode and
                            // non-pausing errors set one of them.
                            if (printState == 0 || printState == 3) {
                                break;
                            }

                            synchronized (queueLock) {
                                // While four or fewer pages are queued, each pass sends
                                // onBufferFree with the current page number and 4, so the user is
                                // asked for pages repeatedly until the queue grows.
                                if (taskQueue.size() <= 4 && printState != 3) {
                                    JCPrinter.this.printCallback.onBufferFree(pageIndex.get(), 4);
                                }
                            }

                            // The two-second timeout lets the loop recheck printState even when no
                            // pages arrive.
                            PagePrintTask pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                            if (pagePrintTask == null) {
                                continue;
                            }
                            // Pages already marked finished are skipped by polling again.
                            while (pagePrintTask.isFinished()) {
                                pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                            }

                            // The versions come from the cache on each page and need a printer
                            // exchange only while still unknown.
                            printerDriver.getPrintTask().commitData(pagePrintTask, getSoftwareVersion(), getHardwareVersion());

                            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinished():"
                                    + pagePrintTask.isFinished() + "taskSize:" + taskQueue.size());
                            // A page the task did not finish returns to the front and is committed
                            // again on the next pass.
                            if (!pagePrintTask.isFinished()) {
                                taskQueue.addFirst(pagePrintTask);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception ends the loop and clears printExecutor, so a later end or
                        // cancel finds no executor to stop.
                        ex.printStackTrace();
                        printExecutor = null;
                    }
                    SdkLogger.debug(PrintJobManager.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
                }
            });
        }

        // 由打印任务按需拉取数据
        public void restartPrintLoopAsync() {
            // Pull mode: the print task asks for pages through NeedDataCallBack, and each request
            // is served on the single print thread. If the driver's task is not a
            // ProtocolV3PrinterTask, the method returns after creating the executor with nothing
            // submitted to it.
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            pageIndex.set(1);

            taskQueue.clear();

            ExecutorService service = printExecutor;
            if (service != null) {
                synchronized (queueLock) {
                    queueLock.notifyAll();
                }
                service.shutdownNow();
                while (!service.isTerminated()) {
                    SystemClock.sleep(10);
                }
            }

            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            final ProtocolV3PrinterTask printerTask;
            try {
                printerTask = (ProtocolV3PrinterTask) printerDriver.getPrintTask();
            } catch (Exception ex) {
                return;
            }

            printerTask.setNeedDataCallBack(new NeedDataCallBack() {
                // Pages the task handed back through onError; need() serves them before new pages,
                // lowest page index first.
                public ArrayList<PagePrintTask> pending = new ArrayList<>();

                @Override
                public void need() {
                    // Each request runs on the single print thread, after startPrinting, so page
                    // commits never run in parallel with each other.
                    printExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The same low-queue signal as in push mode, sent once per request.
                            if (taskQueue.size() <= 4 && printState != 3) {
                                JCPrinter.this.printCallback.onBufferFree(pageIndex.get(), 4);
                            }
                            try {
                                SdkLogger.debug(PrintJobManager.class.getSimpleName(), "need()", "pageTaskQueue.size:" + taskQueue.size() + pending.size());
                                if (pending.size() > 0) {
                                    PagePrintTask task = pending.get(0);
                                    pending.remove(0);
                                    printerTask.commitPage(task);
                                } else {
                                    // Waits up to two seconds for a new page; the result, null on
                                    // timeout, goes straight to commitPage.
                                    PagePrintTask task = taskQueue.poll(2, TimeUnit.SECONDS);
                                    printerTask.commitPage(task);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SdkLogger.debug(PrintJobManager.class.getSimpleName(), "need()", "error:" + ex.getMessage());
                            }
                        }
                    });
                }

                @Override
                synchronized public void onError(ArrayList<PagePrintTask> tasks) {
                    if (tasks != null && tasks.size() > 0) {
                        for (PagePrintTask printTask : tasks) {
                            if (!pending.contains(printTask)) {
                                pending.add(printTask);
                                SdkLogger.debug(PrintJobManager.class.getSimpleName(), "need()  onError", "pagePrintTask:" + printTask.toString());
                            }
                        }

                        Collections.sort(pending, new Comparator<PagePrintTask>() {
                            @Override
                            public int compare(PagePrintTask pagePrintTask, PagePrintTask t1) {
                                return pagePrintTask.getPageIndex() < t1.getPageIndex() ? -1 : 1;
                            }
                        });
                    }
                }
            });
            // The driver's startJob runs on the calling thread, then the task's own startPrinting
            // runs on the print thread, where later need() requests queue behind it.
            startPrinting();
            SdkLogger.info(TAG, "waitDataCommitNew", "outputStrem:" + printerTask.outputStream + "    outputStrem2:" + ((BasePrinterTask) printerDriver.getPrintTask()).outputStream);
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        printerTask.startPrinting();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        printExecutor = null;
                        SdkLogger.debug(PrintJobManager.class.getSimpleName(), "waitDataCommitNew#run", "Exception:" + ex.getMessage());
                    }
                    SdkLogger.debug(PrintJobManager.class.getSimpleName(), "waitDataCommitNew#run", "exit print loop");
                }
            });
        }

        /*
         *  添加打印数据
         */
        public void commitPrintData(String[] printData, String[] printDataList,
                                    String[] epcList) {
            // Items are paired by index, so equal lengths are required again. The loop stops early
            // once an error or end sets state 4 or 3, or the driver is cleared.
            SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "进入commitData " + printData);
            if (printData.length != printDataList.length) {
                return;
            }

            for (int i = 0; i < printData.length && printState != 4 && printState != 3
                    && printerDriver != null; ++i) {
                Object pageData = printerDriver.getPrintTask().generatePageData(printData[i], printDataList[i], labelType);

                // Each page takes the next page number and its copy count from
                // printerImageProcessingInfo.printQuantity, 0 when that is missing.
                PagePrintTask pagePrintTask = new PagePrintTask(pageIndex.getAndAdd(1),
                        pageData, getPrintQuantity(printDataList[i]));

                try {
                    // Width is read only to require it; height becomes the page's label height.
                    // Either one missing ends the batch through the wrapper's onError(1540),
                    // leaving earlier pages queued.
                    JSONObject printerSettingJson = new JSONObject(printDataList[i]).getJSONObject("printerImageProcessingInfo");
                    printerSettingJson.getInt("width");
                    pagePrintTask.labelHeight = printerSettingJson.getInt("height");
                } catch (JSONException | NullPointerException ex) {
                    printCallback.onError(1540);
                    return;
                }

                // EPC data is attached only when the printer can write RFID and EPC strings were
                // given; a malformed string ends the batch through onError(1543).
                if (isRfidWritable() && epcList.length != 0) {
                    try {
                        SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + epcList[i]);
                        pagePrintTask.epcData = ByteUtil.convertRFIDStringToBytes(epcList[i]);
                    } catch (NumberFormatException ex) {
                        printCallback.onError(1543);
                        return;
                    }
                }

                try {
                    SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + pagePrintTask);
                    taskQueue.add(pagePrintTask);
                } catch (Exception ex) {
                    SdkLogger.debug(PrintJobManager.class.getSimpleName(), "commitData", ex);
                }
            }
        }

        /**
         * One bitmap page: the driver builds the page data, labelHeight is the given float, and an
         * EPC string is attached under the same RFID check as text pages.
         */
        public void commitBitmapData(int type, Bitmap bitmap, float labelWidth, float labelHeight,
                                     int printQuantity, int labelType, int labelGap,
                                     int printMode, int antiCount, String epcData) {
            if (bitmap == null) {
                return;
            }

            Object pageData = printerDriver.getPrintTask().generatePageData(
                    type, bitmap, labelWidth, labelHeight, printQuantity, labelType, labelGap, printMode, antiCount);

            PagePrintTask pagePrintTask = new PagePrintTask(pageIndex.getAndAdd(1),
                    pageData, printQuantity);
            pagePrintTask.labelHeight = labelHeight;

            if (isRfidWritable() && epcData != null && epcData.length() != 0) {
                try {
                    SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + epcData);
                    pagePrintTask.epcData = ByteUtil.convertRFIDStringToBytes(epcData);
                } catch (NumberFormatException ex) {
                    printCallback.onError(1543);
                    return;
                }
            }

            try {
                SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + pagePrintTask);
                taskQueue.add(pagePrintTask);
            } catch (Exception ex) {
                SdkLogger.debug(PrintJobManager.class.getSimpleName(), "commitData", ex);
            }
        }

        /**
         * Returns 0 when the settings lack the nested printQuantity integer.
         */
        public final int getPrintQuantity(String printSettingString) {
            try {
                return new JSONObject(printSettingString).getJSONObject("printerImageProcessingInfo").getInt("printQuantity");
            } catch (JSONException ex) {
                return 0;
            }
        }

        /*
         *  启动打印
         */
        public void startPrinting() {
            // The task gets the wrapper callback and the generic link's streams, which are null on
            // paths without a connection.
            if (printerDriver == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                return;
            }
            printerDriver.getPrintTask().startJob(printCallback, getInputStream(), getOutputStream());
        }

        /*
         *  发送停止打印指令
         */
        public boolean endPrintJob() {
            // Sends the end command, then sets state 3 so the worker leaves, and shuts down the
            // executor. onConcelJob(true) is sent whatever endJob returned, while that result is
            // returned. Without a driver it reports 23 with state 2 and onConcelJob(false).
            boolean printJobSuccess = false;
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "endPrint", "begin");
            if (printerDriver == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                printCallback.onConcelJob(false);
                return false;
            }
            printJobSuccess = printerDriver.getPrintTask().endJob(getOutputStream(), getInputStream(), printCallback);
            printState = 3;
            ExecutorService service = printExecutor;
            if (service != null) {
                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "endPrint", "end");
            printCallback.onConcelJob(true);
            return printJobSuccess;
        }

        /*
         *  取消打印
         */
        public boolean cancelPrintJob() {
            boolean printJobSuccess = false;
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "cancelPrint", "begin");
            // State 3 means an end or cancel is already under way, so a second cancel returns true
            // at once.
            if (printState == 3) {
                SdkLogger.debug(PrintJobManager.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }

            if (printerDriver == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                printCallback.onConcelJob(false);
                return false;
            }

            try {
                // State 3 during the exchange stops further commits and the loop; finally sets 0
                // and reports the result even when cancelJob threw a PrinterException.
                printState = 3;
                printJobSuccess = printerDriver.getPrintTask().cancelJob(getOutputStream(), getInputStream(), printCallback);
            } catch (PrinterException ex) {
                SdkLogger.debug(JCPrinter.class.getSimpleName(), "cancelPrint", ex);
            } finally {
                printState = 0;
                printCallback.onConcelJob(printJobSuccess);
            }

            synchronized (queueLock) {
                // Wakes a worker paused on queueLock so it sees state 0 and leaves before the
                // executor is shut down.
                queueLock.notify();
            }

            if (printExecutor != null) {
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "cancelPrint", "end");
            return printJobSuccess;
        }

        /*
         *  暂停打印
         */
        public boolean pausePrint() {
            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "pausePrint", "begin");
            // Pausing is accepted from state 1 or from the error state 4 that the wrapper's
            // onError sets; any other state gets onPause(false).
            if (printState != 1 && printState != 4) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onPause(false);
                }
                SdkLogger.debug(PrintJobManager.class.getSimpleName(), "pausePrint", "end1");
                return false;
            }

            if (printerDriver == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                return false;
            }

            // State 2 is set before the pause exchange, so the push worker waits on queueLock at
            // its next pass while commits still accept pages.
            printState = 2;
            try {
                printerDriver.getPrintTask().pause(getInputStream(), getOutputStream());
            } catch (PrinterException ex) {
                SdkLogger.debug(JCPrinter.class.getSimpleName(), "pausePrint", ex);
            }

            SdkLogger.debug(PrintJobManager.class.getSimpleName(), "pausePrint", "end2");
            return true;
        }
    }

    /**
     * Unchecked exception carrying a numeric code; checkPrinterConnection and cancelPrintJob catch
     * it.
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * The only place application is set, so it must run before a Wi-Fi connect. The application is
     * stored before any step that can fail and stays set when the font copy fails;
     * getExternalFilesDir returning null lands in the catch and gives false.
     */
    public boolean initFontFiles(Application application) {
        if (application == null) {
            return false;
        }

        try {
            this.application = application;

            fontDirectory = application.getExternalFilesDir(null).getPath()
                    + File.separator
                    + "font";
            File fontDir = new File(fontDirectory);
            if (!fontDir.exists()) {
                // mkdir creates only the last directory, so the external files directory above it
                // must already exist.
                if (!fontDir.mkdir()) {
                    return false;
                }
            }

            // The two assets are copied in order, and the second is skipped when the first fails.
            if (!FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontDirectory)) {
                return false;
            }

            return FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontDirectory);
        } catch (Exception ex) {
            return false;
        }
    }
}
