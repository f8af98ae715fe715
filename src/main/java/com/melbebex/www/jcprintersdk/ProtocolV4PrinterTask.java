/*
 * Drives a print job for the V4 protocol. For each page it sends page start, page size and an
 * optional RFID write under the shared lock, then the image data, then the end-page check. Polling
 * reads page-status replies to advance the current task, report printed pages and RFID values, and
 * raise printer errors. applyConfig sets the head width, cutting side, dots per mm and the
 * ConfigBean, whose superRfid and slicer characters switch RFID writing, RFID usage reporting and
 * cutting. pollPrintStatus and reportPrintedPages parse one packet layout: the length byte at
 * header+3, the page counter at +4 and +5, and two 0xAA trailer bytes at +length+5 and +length+6.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * ProtocolV4PrinterTask
 * <p>
 * 支持页上报，根据配置文件支持超级RFID写入
 */
public 	 class ProtocolV4PrinterTask extends DoubleColorPrinter {

    private static final String TAG = "ProtocolV4PrinterTask";

    /**
     * This default of 384 is replaced by applyConfig. It is returned by getPrintWidth and passed
     * to the trimming calculation in getPrintBounds.
     */
    public int printWidth = 384; //打印头宽度
    /**
     * Returned by getDotsPerMm; applyConfig sets 8 when printerDpi is below 300 and 11.81
     * otherwise.
     */
    public float dpiScale = 8f; //dpi缩放比例,默认值8f
    /**
     * applyConfig maps config values 1, 2 and 3 to left, both sides and right; any other config
     * value is stored unchanged.
     */
    public int cuttingPosition = BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES; //裁切位置，默认两边
    /**
     * Margin used only for page type 2, as returned by getOffsetByType. getPrintBounds splits
     * it evenly: the default 8 gives 4 at the top and 4 at the bottom.
     */
    public int offsetValue = 8;

    /**
     * Stays null until applyConfig runs; every flag check treats null as disabled.
     */
    public ConfigBean configBean;

    /**
     * 写RFID
     *
     * @param rfidData rfid数据
     */
    public final void sendRfidData(byte[] rfidData) {
        // The hex log is written before the flag check, so an attempt is logged even when super
        // RFID is off.
        SdkLogger.debug(TAG, "sendWriteRFID",ByteUtil.toHexLog(rfidData));
        try {
            // The write is attempted only when the first character of superRfid is '1'; otherwise
            // control falls through to the "fail" log and nothing is sent.
            if (isSuperRfidEnabled()){
                int ret = DataSend.sendWriteRFID(rfidData, outputStream, inputStream, printCallback);
                // A result of -3 aborts with PrinterException 5120, which the IOException catch
                // does not intercept; an IOException or any other non-zero result only logs
                // "fail".
                if (ret == -3) {
                    throw new JCPrinter.PrinterException(5120);
                }else if (ret == 0){
                    SdkLogger.debug(TAG, "sendWriteRFID","success");
                    return;
                }
            }
        } catch (IOException ignored) {

        }
        SdkLogger.debug(TAG, "sendWriteRFID","fail");
    }


    /**
     * 打印一页，有RFID数据时写入RFID
     * @param task 打印任务
     */
    @Override
    public void sendPageInfo(PagePrintTask task) {

        // The inherited pageReportEnabled flag is set on every page, before the state check.
        pageReportEnabled = true;

        // 发送页开始和纸张尺寸
        synchronized (lock) {
            SdkLogger.debug(TAG, "sendPageInfo","获得printLock锁");
            // A job that is idle, finished or failed gets no commands for this page.
            if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
                SdkLogger.debug(TAG, "sendPageInfo","state： " + state.get());
                return;
            }

            // Order matters here: page start, then page size, then RFID, all under lock, so
            // the RFID write is tied to the page that was just opened.
            sendPageStart();
            sendPageSize(task);
            // The RFID write happens only for a non-null, non-empty epcData.
            byte[] rfidData = task.epcData;
            if (rfidData != null&&rfidData.length>0){
                sendRfidData(rfidData);
            }
        }

        // 发送打印的数据
        sendPrintData((PageData) task.pageData);

        // The state is read again after the unlocked data send, because it may have changed
        // meanwhile; the end-page step runs only if the job is still active.
        synchronized (lock) {
            if (state.get()==STATE_IDLE||state.get()==STATE_TASK_FINISHED||state.get()==STATE_ERROR) {
                SdkLogger.debug(TAG,"sendPageInfo","state： "+ state.get());
                return;
            }
            // 发送打印完成指令
            checkEndPage();
        }

    }

    //发送页尺寸指令
    @Override
    public void sendPageSize(PagePrintTask task) {
        // When the page's rows reach maxPacket the page type is forced to 1, whatever the task
        // asked for.
        PageData pageData = (PageData) task.pageData;
        //宽度达到最大值时使用页类型1
        int pageType = pageData.pageHeight >= maxPacket ? 1 : task.pageType;

        // Sent under sendDataLock so that this command and its reply are not interleaved with the
        // polling reads. Cutting is requested only when the slicer string starts with '1' and the
        // page asks for a cut. Any non-zero result raises 5642.
        synchronized (DataSend.sendDataLock) {
            //发送页纸张尺寸，根据页类型发送不同尺寸
            if (DataSend.sendPageSize(pageData.pageHeight, pageData.pageWidth,
                    pageType, 0,
                    configBean != null && !TextUtils.isEmpty(configBean.slicer) && configBean.slicer.charAt(0) == '1'
                            && pageData.cut, outputStream, inputStream, printCallback) != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * Only page type 2 gets a margin; every other type gets 0.
     */
    public int getOffsetByType(int pageType) {
        if (pageType==2){
            return offsetValue;
        }else {
            return 0;
        }
    }

    /**
     * The new value affects only later getPrintBounds calls for page type 2.
     */
    public void setOffsetValue(int offsetValue){
        this.offsetValue = offsetValue;
    }

    @Override
    public void reportPrintedPages() {
        // Without a current task there is nothing to advance, so no status is requested.
        if (currentTask == null) {
            return;
        }
        synchronized (DataSend.sendDataLock) {
            byte[] waitPage = DataSend.printWaitPageNumber(outputStream, inputStream);
            int dataIndex = DataResloveUtil.getByteIndexOf(waitPage, CommandConstants.PAGE_STATUS_HEADER);
            if (dataIndex != -1) {
                try {
                    // At least six bytes from the header are needed to read the page counter at +4
                    // and +5.
                    if (waitPage.length < dataIndex+6) {
                        return;
                    }
                    // The page counter is big-endian with the low byte read unsigned; for example,
                    // bytes 0x01 0x02 give 256 + 2 = 258.
                    int page = (waitPage[dataIndex + 4] << 8) + ByteUtil.byte2int(waitPage[dataIndex + 5]);
                    // A trailer index beyond the array throws IndexOutOfBoundsException, which the
                    // catch below absorbs, so the packet is ignored.
                    byte dataLength = waitPage[dataIndex + 3];
                    // 校验包尾的两个0xAA
                    if (waitPage[dataIndex + dataLength + 5] == (byte) 0xAA &&
                            waitPage[dataIndex + dataLength + 6] == (byte) 0xAA) {
                        // Pages are counted only when the counter moves. With lastPage 3 and page
                        // 5, increment is 2, so the task is advanced and reported twice.
                        if (page != lastPage) {
                            SdkLogger.info(TAG, "pauseWaitPage",
                                    "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(waitPage));
                            int increment = page - lastPage;
                            lastPage = page;
                            SdkLogger.info(TAG, "pauseWaitPage",
                                    "   设置lastPage:" + lastPage);
                            for (int i = 0; i < increment; i++) {
                                currentTask.advance();
                                totalPrints--;
                                SdkLogger.info(TAG, "waitProgress",
                                        "pagePrintTask:" + currentTask.toString());
                                SystemClock.sleep(10);
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("time", 0);

                                // The RFID length sits at header+12 and its bytes start at
                                // header+13; they are copied only when the packet extends past
                                // them. With rfidLength 4 the copy covers header+13 to header+16.
                                if (isSuperRfidEnabled() && dataLength > 8) {
                                    int rfidLength = waitPage[dataIndex + 7 + 5];
                                    if (rfidLength > 0 && waitPage.length > dataIndex + 7 + 6 + rfidLength) {
                                        String rfid = ByteUtil.convertRFIDBytesToString(
                                                Arrays.copyOfRange(waitPage, dataIndex + 7 + 6, dataIndex + 7 + 6 + rfidLength));
                                        SdkLogger.info(TAG, "waitProgress", "   rfids:" + rfid);
                                        if (!TextUtils.isEmpty(rfid)) {
                                            map.put("rfid", rfid);
                                            map.put("carbonUsed",((PageData)currentTask.pageData).carbonUsed);
                                        }
                                    }
                                }
                                // 成功抛出回调
                                onPageReport(map,waitPage, dataIndex, dataLength);
                                // The page and copy indices are read after advance, so the report
                                // describes the page just counted.
                                reportPage(currentTask.getPageIndex(), currentTask.getCopyIndex(), map);

                                // Rotated pages at 90 or 270 degrees report rotatedCarbonUsed;
                                // other rotations report carbonUsed.
                                if (isRfidUsageEnabled()) {
                                    notifyProgress(((PageData) currentTask.pageData).rotation == 90
                                            || ((PageData) currentTask.pageData).rotation == 270 ?
                                            ((PageData) currentTask.pageData).rotatedCarbonUsed
                                            : ((PageData) currentTask.pageData).carbonUsed);
                                }
                                // 判断当前任务是否打印完毕
                                if (currentTask.isFinished()) {
                                    //寻找下一个内容任务
                                    pageTaskList.remove(currentTask);
                                    // As in pollPrintStatus, no task is current once the list is
                                    // empty.
                                    if (pageTaskList.size() > 0) {
                                        currentTask = pageTaskList.get(0);
                                    } else {
                                        currentTask = null;
                                        // Leaving the loop here drops any remaining increment once
                                        // no task is left.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
    }

    public final boolean isRfidUsageEnabled() {
        // On when the config names a printer model and the second character of superRfid is '1';
        // a superRfid shorter than two characters means off.
        return configBean != null && !TextUtils.isEmpty(configBean.printerModel) && configBean.superRfid != null
                && configBean.superRfid.length() > 1 && configBean.superRfid.charAt(1) == '1';
    }

    /**
     * Writing uses the first character of superRfid and usage reporting uses the second. For
     * example, "10" writes RFID without reporting usage, and "11" enables both when a printerModel
     * is set.
     */
    public final boolean isSuperRfidEnabled() {
        return configBean != null && !TextUtils.isEmpty(configBean.superRfid) && configBean.superRfid.charAt(0) == '1';
    }

    @Override
    public float getDotsPerMm() {
        return dpiScale;
    }

    /**
     * 等待打印进度
     *
     * @return 打印结果.
     */
    @Override
    public synchronized boolean pollPrintStatus(boolean alwaysWaitPageStatus) {

        // An ended job has nothing to wait for, so true is returned without polling.
        if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
            return true;
        }
        SdkLogger.debug(TAG, "waitProgress","开始发送数据a3");
        //获取等待打印任务状态数据
        // Under sendDataLock, as the page commands are: the reply is read from the same stream.
        byte[] waitPage;
        synchronized (DataSend.sendDataLock) {
            waitPage = DataSend.printWaitPageNumber(outputStream, inputStream);
        }
        // 处理一定次数的abort异常
        if (waitPage == null) {
            // A null reply marks the global error flag and passes 5632 to handleException, and
            // then the state is read again.
            CommandConstants.hasError = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(waitPage, new byte[30])) {
            emptyCount++;
            SdkLogger.debug(TAG, "waitProgress","emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                CommandConstants.hasError = true;
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            // Any non-empty reply resets the empty-reply streak.
            emptyCount = 0;
        }

        // handleException may have changed the state, so it is read again before parsing; an
        // ended job returns true.
        if (state.get() == STATE_IDLE || state.get() == STATE_TASK_FINISHED || state.get() == STATE_ERROR) {
            return true;
        }

        // 解析页状态数据
        int dataIndex = DataResloveUtil.getByteIndexOf(waitPage, CommandConstants.PAGE_STATUS_HEADER);
        if (dataIndex != -1) {
            try {
                // The header bytes are checked again explicitly before the length byte is trusted.
                if (waitPage[dataIndex] == 0x55 && waitPage[dataIndex + 1] == 0x55 &&
                        waitPage[dataIndex + 2] == (byte) 0xB3) {
                    byte dataLength = waitPage[dataIndex + 3];
                    // 校验包尾的两个0xAA
                    if (waitPage[dataIndex + dataLength + 5] != (byte) 0xAA
                            || waitPage[dataIndex + dataLength + 6] != (byte) 0xAA) {
                        SdkLogger.debug(TAG, "waitProgress","包不完整："+ByteUtil.toHexLog(waitPage));
                        if (state.get() == STATE_PRINTING && alwaysWaitPageStatus) {
                            idleCount++;
                        }
                        return false;
                    }
                    if (waitPage.length >= dataIndex + 10) {
                        // sparePacket is a big-endian unsigned value from +8 and +9; for example,
                        // 0x01 0x00 gives 256.
                        sparePacket = ByteUtil.byte2int(waitPage[dataIndex + 8]) << 8;
                        sparePacket += ByteUtil.byte2int(waitPage[dataIndex + 9]);
                        SdkLogger.debug(TAG, "waitProgress","sparePacket is " + sparePacket);
                    }

                    // Reading the sequence byte at +6 needs seven bytes from the header.
                    if (waitPage.length >= dataIndex+7) {
                        int page = (waitPage[dataIndex + 4] << 8) + ByteUtil.byte2int(waitPage[dataIndex + 5]);

                        int seq = ByteUtil.byte2int(waitPage[dataIndex+6]);
                        // A new sequence byte shows that the printer is still responding, so the
                        // idle count restarts even if no page was finished.
                        if (seq!=lastStatusSeq){
                            lastStatusSeq = seq;
                            idleCount = 0;
                        }

                        // A page change also resets the idle count before the pages are counted.
                        if (page != lastPage) {
                            idleCount = 0;
                            SdkLogger.info(TAG, "waitProgress",
                                    "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(waitPage));
                            int increment = page - lastPage;
                            lastPage = page;
                            SdkLogger.info(TAG, "waitProgress",
                                    "   设置lastPage:" + lastPage);
                            // Here a missing current task skips counting, but lastPage has already
                            // moved to the new value.
                            if (currentTask != null) {
                                for (int i = 0; i < increment; i++) {
                                    currentTask.advance();
                                    totalPrints--;
                                    SdkLogger.info(TAG, "waitProgress",
                                            "pagePrintTask:" + currentTask.toString());
                                    SystemClock.sleep(10);
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("time", 0);

                                    if (isSuperRfidEnabled() && dataLength > 8) {
                                        int rfidLength = waitPage[dataIndex + 7 + 5];
                                        if (rfidLength > 0 && waitPage.length > dataIndex + 7 + 6 + rfidLength) {
                                            String rfid = ByteUtil.convertRFIDBytesToString(
                                                    Arrays.copyOfRange(waitPage, dataIndex + 7 + 6, dataIndex + 7 + 6 + rfidLength));
                                            SdkLogger.info(TAG, "waitProgress", "   rfids:" + rfid);
                                            if (!TextUtils.isEmpty(rfid)) {
                                                map.put("rfid", rfid);
                                                map.put("carbonUsed",((PageData)currentTask.pageData).carbonUsed);
                                            }
                                        }
                                    }
                                    // 成功抛出回调
                                    onPageReport(map,waitPage, dataIndex, dataLength);
                                    reportPage(currentTask.getPageIndex(), currentTask.getCopyIndex(), map);

                                    if (isRfidUsageEnabled()) {
                                        notifyProgress(((PageData) currentTask.pageData).rotation == 90
                                                || ((PageData) currentTask.pageData).rotation == 270 ?
                                                ((PageData) currentTask.pageData).rotatedCarbonUsed
                                                : ((PageData) currentTask.pageData).carbonUsed);
                                    }
                                    // 判断当前任务是否打印完毕
                                    if (currentTask.isFinished()) {
                                        //寻找下一个内容任务
                                        pageTaskList.remove(currentTask);
                                        if (pageTaskList.size() > 0) {
                                            currentTask = pageTaskList.get(0);
                                        } else {
                                            // When the list is empty the current task is cleared
                                            // under lock, unless a task was added in the
                                            // meantime.
                                            synchronized (lock) {
                                                if (currentTask != null) {
                                                    currentTask = null;
                                                }
                                                if (pageTaskList.size() > 0) {
                                                    currentTask = pageTaskList.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (waitPage.length >= dataIndex+12) {
                        // deviceStatus is updated only when the packet reaches +11.
                        deviceStatus = waitPage[dataIndex + 11];
                    }

                    if (waitPage.length >= dataIndex+11) {
                        // A non-zero error byte at offset 10 is shifted into the high byte, for
                        // example 0x0E gives 0x0E00, and then mapped by reportError.
                        if (waitPage[dataIndex + 10] > 0) {
                            // Returning true ends polling after the error has been passed through
                            // reportError.
                            reportError(new JCPrinter.PrinterException(waitPage[dataIndex + 10] << 8));
                            return true;
                        }
                    }

                }
            } catch (IndexOutOfBoundsException e) {
            }
        }

        // 判断是否有异常数据包
        dataIndex = DataResloveUtil.getByteIndexOf(waitPage, CommandConstants.ERROR_STATUS_HEADER);
        // A separate 0x55 0x55 0xDB error packet carries its code at offset 4. Unlike the page
        // status path, this code is handled without reportError.
        if (dataIndex != -1) {
            // The error code at +4 is read only when the packet holds that byte.
            if (waitPage.length > dataIndex + 4) {
                if (waitPage[dataIndex] == 0x55
                        && waitPage[dataIndex + 1] == 0x55
                        && waitPage[dataIndex + 2] == (byte) 0xDB) {
                    // The shifted code goes straight to handleException without the remapping in
                    // reportError, and polling ends.
                    handleException(new JCPrinter.PrinterException(waitPage[dataIndex + 4] << 8));
                    return true;
                }
            }
        }

        // Only an active print that waits for every page status accumulates idle polls. Going past
        // idleLimit aborts the print with 5644.
        if (state.get()==STATE_PRINTING&&alwaysWaitPageStatus) {
            idleCount++;
        }
        // idleLimit is inherited. Unlike the other error paths, this throws 5644 instead of
        // calling handleException.
        if (idleCount > idleLimit) {
            SdkLogger.debug(TAG, "waitProgressAlways","超时抛出异常：");
            CommandConstants.hasError = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    /**
     * 转换异常错误码
     *
     * @param e 错误异常
     */
    @Override
    public void reportError(JCPrinter.PrinterException e) {
        // The else-if chain applies at most one mapping. For example, 0x1100 becomes 0x0F00 and is
        // not mapped again to 0x0C00; codes not listed pass through unchanged.
        if (e.errorCode == 0x1100) {
            e.errorCode = 0x0F00;
        } else if (e.errorCode == 0x0E00) {
            e.errorCode = 0x0D00;
        } else if (e.errorCode == 0x0F00) {
            e.errorCode = 0x0C00;
        } else if (e.errorCode == 0xA00) {
            e.errorCode = 0x1400;
        } else if (e.errorCode == 0x1400) {
            e.errorCode = 0x3200;
        } else if (e.errorCode == 0x1500) {
            e.errorCode = 0x3300;
        }

        handleException(e);
    }

    /**
     * 获取打印机宽度
     *
     * @return 打印机宽度，单位像素.
     */
    @Override
    public int getPrintWidth() {
        return printWidth;
    }

    /**
     * 计算图片数据的边距数据.
     *
     * @param pageType   页类型
     * @param angle      旋转角度
     * @param imageWidth 图片宽度(单位像素)
     * @param height   图片高度(单位像素)
     * @return 边距数组.
     */
    @Override
    public int[] getPrintBounds(int pageType, int angle, double imageWidth, double height) {
        // 计算裁减位图
        int trimming = BitmapFileUtils.getTrimming(angle, (int) imageWidth, (int) height,
                cuttingPosition,
                getPrintWidth());
        // Trimming comes from BitmapFileUtils, given the angle, the image size, the cutting side
        // and the head width.
        int offset =getOffsetByType(pageType);
        // 添加留边
        if (angle == 90 || angle == 270) {
            // For 90 and 270 degrees the width is checked against the margin, otherwise the height
            // is. A smaller image raises 6148 or 6145.
            if (imageWidth<offset){
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (height<offset){
                throw new JCPrinter.PrinterException(6145);
            }
        }

        // The array holds offset/2, then the trimming or 0, then offset/2, then the trimming or 0.
        // Right cutting fills the second slot, left cutting fills the fourth, and any other
        // position fills both. For example, page type 2 with trimming 10 and both sides gives {4,
        // 10, 4, 10}. An odd offset loses one unit, so 7 gives 3 and 3.
        if (trimming > 0) {
            if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_RIGHT) {
                return new int[]{offset / 2, trimming, offset / 2, 0};
            } else if (cuttingPosition == BitmapFileUtils.CUTTING_POSITION_LEFT) {
                return new int[]{offset / 2, 0, offset / 2, trimming};
            } else {
                return new int[]{offset / 2, trimming, offset / 2, trimming};
            }
        } else {
            return new int[]{offset / 2, 0, offset / 2, 0};
        }
    }

    /**
     * 应用配置文件
     *
     * @param configBean 配置文件实体
     */
    public void applyConfig(ConfigBean configBean) {
        // 将配置文件实体封装到内部实体中
        printWidth = configBean.printerWidth;
        // Config values 1 to 3 are translated to BitmapFileUtils constants; any other value is
        // kept as the raw number.
        cuttingPosition = configBean.printerPosition;
        if (cuttingPosition==1) {
            cuttingPosition=BitmapFileUtils.CUTTING_POSITION_LEFT;
        }else if (cuttingPosition==2) {
            cuttingPosition=BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES;
        }else if (cuttingPosition==3) {
            cuttingPosition=BitmapFileUtils.CUTTING_POSITION_RIGHT;
        }

        // 设置dpi缩放比例
        this.configBean = configBean;
        // Below 300 dpi the scale is 8 dots per mm; otherwise it is 11.81.
        if (configBean.printerDpi < 300) {
            dpiScale = 8f;
        } else {
            dpiScale = 11.81f;
        }
    }
}
