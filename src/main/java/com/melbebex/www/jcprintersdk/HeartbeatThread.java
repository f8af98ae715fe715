/*
 * Polls a connected printer every two seconds on its own thread and reports a lost link through
 * Callback.onDisConnect. run() checks the connection and calls heartbeat, which picks the plain
 * nonzero-reply loop heartbeatLoop for protocol versions below 3 on five listed models, and the
 * frame-matching listenConnection otherwise. Both loops run only while isRun is true, so
 * setRunning(true) must come before start or they exit at once. Each onDisConnect call is preceded
 * by clearing isRun, which ends the loop.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.util.Arrays;

/**
 * 心跳线程
 *
 */
public class HeartbeatThread extends Thread{
    public boolean isRun;
    /**
     * Counts listenConnection polls in a row whose reply held no matching frame; a matching frame
     * resets it to 0, and reaching 5 reports the link lost.
     */
    public int failCount = 0;
    public Callback callback;
    public PrinterConnection connection;
    /**
     * Heartbeat request frame; listenConnection sends it and uses its first two and last two bytes
     * as the header and tail a reply frame must match.
     */
    public byte[] request ;
    public int printerModel;
    public int protocolVersion;

    public HeartbeatThread(PrinterConnection connection,
                    Callback callback, byte[] request, int printerModel, int connectType, int protocolVersion){
        this.callback = callback;
        this.connection = connection;
        this.request = request;
        this.printerModel = printerModel;
        this.protocolVersion = protocolVersion;
    }

    public void setRunning(boolean running) {
        this.isRun = running;
    }

    public final void heartbeatLoop() throws InterruptedException{
        while (isRun){
            // While UpdateStateHolder reports the link not idle, this loop restarts at once,
            // without the two-second sleep.
            if(!UpdateStateHolder.getInstance().isIdle()){
                continue;
            }
            if(!connection.isConnected()){
                isRun = false;
                DebugLogger.info("HeartbeatThread", "sendHeartBeat","回调onDisConnect");
                callback.onDisConnect();
                return;
            }
            boolean replied = false;
            try{
                byte[] response;
                // The free check and the poll hold sendDataLock, as setting the link busy does.
                synchronized (DataSend.sendDataLock) {
                    // Checked again inside the lock, since the state can change between the first
                    // check and taking the lock.
                    if (!UpdateStateHolder.getInstance().isIdle()) {
                        continue;
                    }
                    response = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
                }
                // Any nonzero byte counts as a reply; an all-zero response ends the loop as a
                // disconnect.
                for (byte b : response) {
                    if (b != 0) {
                        replied = true;
                        break;
                    }
                }
                if (!replied) {
                    isRun = false;
                    DebugLogger.debug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for no response");
                    callback.onDisConnect();
                }
            } catch (JCPrinter.PrinterException e) {
                // With no callback, the exception is swallowed, isRun stays true and polling goes
                // on.
                if(callback != null){
                    isRun = false;
                    DebugLogger.debug(HeartbeatThread.class.getSimpleName(), "listenSocketConnection", "onDisConnect for exception");
                    callback.onDisConnect();
                }
            }

            Thread.sleep(2000);

        }
    }

    @Override
    public void run() {
        // If the link is already down when the thread starts, it exits without polling or
        // reporting.
        if(connection.isConnected()){
            heartbeat(callback);
        }
    }

    /**
     * 开启心跳
     * @param callback 接口
     */
    public final void heartbeat(Callback callback){
        try {
            // Version 3 and up always use frame matching; below that, the five listed model codes
            // use the simple loop and all others frame matching.
            if (protocolVersion >= 3) {
                listenConnection(callback);
            } else {
                if (printerModel == 0x0100 ||
                    printerModel == 0x0104 ||
                    printerModel == 0x0106 ||
                    printerModel == 0x0101 ||
                    printerModel == 0x0102)
                {
                    heartbeatLoop();
                } else {
                    listenConnection(callback);
                }
            }
            // The loop has exited, so the heartbeat no longer runs.
            isRun = false;
        }catch (IOException e){
            isRun = false;
            DebugLogger.info("HeartbeatThread", "sendHeartBeat","回调onDisConnect");
            callback.onDisConnect();
        } catch (InterruptedException e){
            isRun = false;
            DebugLogger.info("HeartbeatThread", "sendHeartBeat","回调onDisConnect");
            callback.onDisConnect();
        } catch (Exception e) {
            isRun = false;
            DebugLogger.info("HeartbeatThread","createHeartBeatSocket:", "exception:" + e.getMessage());
            callback.onDisConnect();
        }
    }

    public boolean isRunning() {
        return isRun;
    }

    public final void listenConnection(Callback callback)throws IOException,InterruptedException{
        while(isRun){
            if(!UpdateStateHolder.getInstance().isIdle()){
                Thread.sleep(2000);
                continue;
            }
            if(!connection.isConnected()){
                isRun = false;
                DebugLogger.info("HeartbeatThread", "sendHeartBeat","回调onDisConnect");
                callback.onDisConnect();
                return;
            }
            boolean frameFound = false;
            // A reply equal to the 40 zero bytes of noReply is treated as empty, so len becomes 0
            // and no frame is scanned.
            byte[] noReply = new byte[40];
            byte[] result = new byte[40];
            byte[] reply;
            // The free check and the poll hold sendDataLock, as setting the link busy does: a poll
            // that passed the check ends before the link's new owner talks to the printer.
            synchronized (DataSend.sendDataLock) {
                if (!UpdateStateHolder.getInstance().isIdle()) {
                    continue;
                }
                reply = DataSend.repeatRequestAndTimeoutProcessingForHeart(connection.getOutputStream(), connection.getInputStream(), result, request);
            }
            int len = reply.length;
            if (Arrays.equals(reply, noReply)) {
                len = 0;
            }
            // 在响应中查找与请求帧头、帧尾一致的数据帧
            for(int i = 0; i < len ;i++){
                // i moves one byte at a time, so each offset is tried as a frame start and every
                // matching frame in one reply is dispatched.
                int lengthIndex = i + 3;
                // Frame layout: 2 header bytes, a command byte, a length byte at i+3, the payload,
                // then 2 tail bytes at lastOne-1 and lastOne. For example, with i=0 and
                // payloadLength=4, the tail sits at 9 and 10.
                if(lengthIndex >= len){
                    break;
                }
                // The length byte is unsigned, so lastOne is always past the length byte.
                int payloadLength = reply[i + 3] & 0xFF;
                int lastOne = i + 3 + payloadLength + 3;
                if(lastOne >= len){
                    break;
                }

                // Only the two header and two tail bytes are compared with the request; the
                // command byte and payload are not checked.
                if (request[0] == reply[i] &&
                        request[1] == reply[i + 1] &&
                        request[request.length - 1] == reply[lastOne] &&
                        request[request.length - 2] == reply[lastOne - 1]) {
                    frameFound = true;
                    failCount = 0;
                    // The command byte at i+2 picks the handler: -35 goes to
                    // parsePrinterAdvancedData with the frame offset, -39 to the V4 parser, and
                    // -60 resets the shared HeartStatus.lastFreeOrBusy to 0.
                    if(reply[i + 2] == -35){
                        DataCheck.parsePrinterAdvancedData(printerModel, i, reply, callback);
                    }else if(reply[i + 2]== -60){
                        if(HeartStatus.lastFreeOrBusy != 0){
                            HeartStatus.lastFreeOrBusy = 0;
                        }
                    } else if(reply[i + 2]== -39){
                        DataCheck.parsePrinterAdvancedDataV4(reply, callback);
                    }
                }
            }
            if(!frameFound){
                // A reply with some nonzero byte but no matching frame resets failCount and waits
                // an extra two seconds; failCount then still rises to 1 below.
                if (!Arrays.equals(reply, noReply)) {
                    for (byte b : reply) {
                        if (b != 0) {
                            failCount = 0;
                            Thread.sleep(2000);
                            break;
                        }
                    }
                }
                // The check runs before the increment, so from 0 a run of all-zero polls checks 0
                // to 5 and the sixth reports the disconnect, through the field callback rather
                // than the argument.
                if(failCount==5){
                    isRun = false;
                    DebugLogger.info("HeartbeatThread", "sendHeartBeat","SDK-功能测试-心跳断开");
                    this.callback.onDisConnect();
                }
                failCount++;
            }
            Thread.sleep(2000);
        }
    }
}
