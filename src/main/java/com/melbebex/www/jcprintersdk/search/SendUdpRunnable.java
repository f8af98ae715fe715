/*
 * Runs one timed printer search over UDP broadcast. run opens a socket aimed at the Wi-Fi
 * broadcast address and starts a ReceiveUdpRunnable on the single-thread pool, which fills the
 * shared device list. It then resends the session's packet at intervals until the timeout is used
 * up. setStop clears both session flags, which ends the send loop and lets the receive loop exit,
 * and run's finally block closes the socket.
 */
package com.melbebex.www.jcprintersdk.search;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.UdpSession;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class SendUdpRunnable implements Runnable {
    public ReceiveUdpRunnable receiveRunnable;  //UDP接收线程
    /**
     * In milliseconds, since run sleeps a tenth of it per step.
     */
    public int timeout;//查找超时时间
    public DatagramSocket socket = null;
    public UdpSession udpSession; //UDP 会话
    public ArrayList<PrinterDevice> devices; //查找到的打印机

    public SendUdpRunnable(int timeout, ArrayList<PrinterDevice> devices) {
        this.timeout = timeout;
        this.devices = devices;
    }

    /**
     * With timeout left at 0, run sends once: the step sleeps 0 ms, adds 1 to count, and 1 >= 0
     * ends the loop.
     */
    public SendUdpRunnable() {
    }

    @Override
    public void run() {
        try {
            socket = new DatagramSocket();
            InetAddress inetAddress;
            String broadCastIP = WifiSupport.getBroadcast(); //获取广播ip地址
            if (broadCastIP != null && !TextUtils.isEmpty(broadCastIP)) {
                inetAddress = InetAddress.getByName(broadCastIP);
                udpSession = new UdpSession(socket, inetAddress);

                if (!udpSession.getSocket().isClosed()) {
                    udpSession.setSending(true);
                    //创建一个接收数据包的线程
                    receiveRunnable = new ReceiveUdpRunnable(udpSession, devices);
                    // Set before the receive task is submitted, because that task's loop exits at
                    // once if the flag is still false when it starts.
                    udpSession.setReceiving(true);
                    //启动接收数据的线程
                    ThreadUtil.getSingleThreadPool().execute(receiveRunnable);
                }
                int count = 0;
                while (udpSession.isSending()) {
                    if (udpSession.getSocket() != null && !udpSession.getSocket().isClosed()) {
                        udpSession.getSocket().send(udpSession.getSendPacket());
                    }
                    // Each step sleeps timeout/10 ms, so about ten sends are made; a timeout of
                    // 3000 sends every 300 ms. A timeout below 10 counts 1 a step, so it still ends.
                    Thread.sleep(timeout / 10);
                    count += Math.max(1, timeout / 10);
                    if (count >= timeout) {
                        udpSession.setSending(false);
                       // setStop sleeps 500 ms on this thread, so the socket stays open about half
                       // a second after the last send before finally closes it.
                       setStop();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Closes and releases the session socket however the loop ended, or the socket alone
            // when no session was made.
            if (udpSession != null && udpSession.getSocket() != null) {
                udpSession.getSocket().disconnect();
                udpSession.getSocket().close();
                udpSession.release();
            } else if (socket != null) {
                socket.close();
            }
        }
    }

    public void setStop() {
        if (receiveRunnable != null) {
            // Clearing this flag before the socket closes is what ends the receive thread: closing
            // makes its blocked receive throw, and the loop then finds the flag false.
            udpSession.setReceiving(false);
        }
        if (udpSession != null) {
            udpSession.setSending(false);
        }
        try {
            Thread.sleep(500);
            if (socket != null && socket.isConnected()) {
                socket.disconnect();
                socket.close();
                socket = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
