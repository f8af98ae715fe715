/*
 * Public entry point that forwards connection, job and query calls to one JCPrinter. startJob or
 * startJobWithType opens a job by creating a fresh executor and starting the print on it. endJob
 * or cancelJob closes it by running its call on that executor with a timeout and then shutting the
 * executor down. commitData and commitPage do nothing unless that executor exists and is still
 * running, but they call the printer on the caller's thread. The executor is a static field, so
 * every instance and every job shares it.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class JCPrinterSdk {
    public final JCPrinter printer;
    public static JCPrinterSdk instance;
    /**
     * Replaced on every startJob and shut down by endJob or cancelJob; the commit methods treat
     * null or shut-down as no open job.
     */
    public static ExecutorService executor;

    /**
     * Set to 1 on the worker thread when a job starts; nothing in this class resets it.
     */
    public int jobStatus;

    /************************打印开始**************************/

    public JCPrinterSdk(Callback baseCallback) {
        this.printer = new JCPrinter(baseCallback);
    }

    /**
     * Only the call that creates the instance uses its callback; later calls return the existing
     * instance and ignore their argument.
     */
    public static JCPrinterSdk getInstance(Callback callback) {
        if (null == instance) {
            synchronized (JCPrinterSdk.class) {
                if (null == instance) {
                    instance = new JCPrinterSdk(callback);
                }
            }
        }

        return instance;
    }

    public void release() {
        // Pending log output is flushed before the printer connection closes.
        LogFileUtils.flush();
        printer.closePrinter();
    }

    /**
     * 初始化
     */
    public boolean connect(Application application) {
        return printer.initFontFiles(application);
    }

    public int sendCommand(String jniLibsPath, String fontDir) {
        return printer.initImageProcessing(jniLibsPath, fontDir);
    }

    /**
     * Connect wifi
     */
    public int connectWifi(String printerAddress, int port) {
        return printer.connectWifi(printerAddress, port);
    }

    /**
     * Connect bluetooth
     */
    public int connectBluetooth(String printerMacAddress) {
        return printer.connectBluetooth(printerMacAddress);
    }

    /**
     * 配网
     */
    public int configureDistributionNetwork(String ssid, String password) {
        return printer.configureDistributionNetwork(ssid, password);
    }

    /**
     * 搜索打印机
     */
    public void searchPrinters(ScanCallback callback) {
        UdpUtil.search(callback, 5);
    }



    /**
     * 开始打印任务
     */
    public void startJob(final int density, final int labelType, final int printMode, final PrintCallback printCallback) {

        DebugLogger.info(JCPrinterSdk.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        // Each job gets a new executor named with a random UUID, which overwrites the static field
        // that endJob, cancelJob and the commit methods use.
        executor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                jobStatus = 1;
                try {
                    // Colour 0 is passed here, and startJobWithType is the variant that lets the
                    // caller choose it. A NullPointerException, e.g. after a disconnect, is
                    // reported as error 23 with 3.
                    printer.startJob(density, labelType, printMode, true, 0, printCallback);
                } catch (NullPointerException e) {
                    DebugLogger.error(JCPrinterSdk.class.getSimpleName(), "startJob", "something is null, maybe it is disconnected");
                    printCallback.onError(23, 3);
                }
            }
        });
    }
    /**
     * 开始打印任务
     */
    public void startJobWithType(final int density, final int labelType, final int printMode, final int color, final PrintCallback printCallback) {

        DebugLogger.info(JCPrinterSdk.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        executor = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                jobStatus = 1;
                try {
                    printer.startJob(density, labelType, printMode, true, color, printCallback);
                } catch (NullPointerException e) {
                    DebugLogger.error(JCPrinterSdk.class.getSimpleName(), "startJob", "something is null, maybe it is disconnected");
                    printCallback.onError(23, 3);
                }
            }
        });
    }

    /**
     * 结束打印任务
     *
     * @return 成功或者失败
     */
    public boolean endJob() {
        DebugLogger.info(JCPrinterSdk.class.getSimpleName(), "endJob", "call method");
        boolean flag = false;
        try {
            // endPrint runs on the job executor while the caller blocks for up to 14 seconds; on a
            // timeout or a failure flag stays false.
            flag = executor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return printer.endPrint();
                }
            }), 14, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException | RejectedExecutionException | NullPointerException e) {
            // A NullPointerException here means no job was started: there is no executor.
            DebugLogger.logException(JCPrinterSdk.class.getSimpleName(), "endJob", e);
        } finally {
            // After this shutdown, commitData and commitPage return early until the next startJob.
            if (null != executor && !executor.isShutdown())
                executor.shutdownNow();
        }
        return flag;
    }

    /**
     * 取消打印任务
     *
     * @return 成功或者失败
     */
    public boolean cancelJob() {
        DebugLogger.debug(JCPrinterSdk.class.getSimpleName(), "cancelJob", "begin");
        try {
            // Any failure, including the 30-second timeout or a missing executor, resets the print
            // state and returns false; the executor is shut down either way.
            return executor.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return printer.cancelPrint();
                }
            }), 30000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            DebugLogger.logException(JCPrinterSdk.class.getSimpleName(), "cancelJob", e);
            printer.resetPrintState();
        } finally {
            if (null != executor)
                executor.shutdownNow();
        }
        DebugLogger.debug(JCPrinterSdk.class.getSimpleName(), "cancelJob", "end");
        return false;
    }

    public void setPrintSpeed(int totalQuantity) {
        printer.setTotalQuantity(totalQuantity);
    }

    /**
     * 将生成好的数据传给sdk打印
     */
    public void commitData(List<String> printData, List<String> printDataList) {
        DebugLogger.info(JCPrinterSdk.class.getSimpleName(), "commitData", "SDK-进入提交数据方法");
        // Without an open job the data is dropped, and only a log entry is written.
        if (null == executor || executor.isShutdown()) {
            DebugLogger.error(JCPrinterSdk.class.getSimpleName(), "pausePrint", "failed to pause cause of not startjob");
            return;
        }
        ArrayList<String> epcArray = new ArrayList<>();
        // Collects one EPC string for each parsed entry and uses "" when the processing info has
        // no epc. An entry whose JSON fails to parse adds nothing, so the list can be shorter than
        // printDataList, e.g. [epc A, bad JSON, no epc] gives ["A", ""].
        for (String str : printDataList) {
            try {
                JSONObject object = new JSONObject(str);
                JSONObject dataObj = object.getJSONObject("printerImageProcessingInfo");
                if (null == dataObj) continue;
                if (dataObj.has("epc")){
                    epcArray.add(dataObj.getString("epc"));
                } else {
                    epcArray.add("");
                }
            } catch (JSONException e) {
            }

        }
        DebugLogger.info(JCPrinterSdk.class.getSimpleName(), "commitData", "SDK测试-线程池调用");
        // Called on the caller's thread, not submitted to the executor.
        printer.commitDataLists(printData, printDataList, epcArray);
    }

    /**
     * 将生成好的Bitmap打印数据提交给sdk打印
     */
    public void commitPage(final int paperType, final Bitmap bitmap, final float labelWidth, final float labelHeight,
                           final int printQuantity, final int paperOffset, final int bottomSpace,
                           final int rightMargin, final int leftMargin, final String epcData) {
        // Like commitData, it returns with only a log entry unless a job is open, and then calls
        // the printer on the caller's thread.
        if (null == executor || executor.isShutdown()) {
            DebugLogger.error(JCPrinterSdk.class.getSimpleName(), "pausePrint", "failed to pause cause of not startjob");
            return;
        }
        DebugLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        printer.commitBitmapData(paperType, bitmap, labelWidth, labelHeight, printQuantity, paperOffset, bottomSpace, rightMargin, leftMargin, epcData);
    }

    /************************打印结束**************************/

    public float getPrinterValue() {
        return printer.getPaperWidth();
    }

    public HashMap getPrinterStatusMap() {
        return printer.getRfidParameters();
    }

    public int getPrinterCode() {
        return printer.checkConnectionState();
    }

    public boolean isPrinterReady() {
        // Devices whose name has the tested prefix, and ConfigurablePrinter drivers, report false;
        // otherwise the result is whether the printer supports RFID.
        if (printer.getDeviceName().startsWith("B21"))
            return false;
        if (printer.printerDriver instanceof ConfigurablePrinter)
            return false;
        return printer.isRfidSupported();
    }
}
