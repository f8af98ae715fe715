/*
 * Discovers printers on the local network by listening for UDP announcements on port 9999. search
 * first closes the socket of any earlier search and replaces the single-thread executor. A worker
 * then receives up to size + 1 packets, parses each new sender into a PrinterDevice, reports it
 * through onScan, and ends with onFinish. The static searchSocket is the only state shared between
 * runs.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.SdkLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * UDP搜索工具类
 *
 */
public class UdpUtil {

    private static ExecutorService searchExecutor = Executors.newFixedThreadPool(1);
    public static DatagramSocket searchSocket = null;

    /**
     * Closing the old socket is what ends an earlier worker: its pending receive throws and the
     * inner catch logs it. Each remaining attempt then fails at once until the loop ends and that
     * worker calls its own onFinish.
     */
    public static void search(ScanCallback l, int size) {
        try {
            if (searchSocket != null) {
                searchSocket.close();
            }
        } catch (Exception e) {
        }
        try {
            searchExecutor.shutdownNow();
        } catch (Exception e) {
        }
        searchExecutor = Executors.newFixedThreadPool(1);
        final List < String > deviceips = new ArrayList <> ();
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The worker keeps its own socket; the field only lets the next search close it.
                DatagramSocket searchSocket = null;
                try {
                    // The socket is created unbound so that address reuse can be set before bind;
                    // setReuseAddress must come before bind to take effect.
                    searchSocket = UdpUtil.searchSocket = new DatagramSocket(null);
                    searchSocket.setReuseAddress(true);
                    searchSocket.bind(new InetSocketAddress(9999));
                    byte[] bf = new byte[80];
                    DatagramPacket p = new DatagramPacket(bf, bf.length);
                    // Each receive waits at most 2 seconds, and a timeout throws into the inner
                    // catch and uses up an attempt. With size 5 there are six attempts, so a quiet
                    // network ends the search after about 12 seconds.
                    searchSocket.setSoTimeout(2000);
                    int attempts = 0;
                    while (attempts <= size) {
                        attempts++;
                        try {
                            searchSocket.receive(p);
                            SocketAddress sender = p.getSocketAddress();
                            if (sender instanceof InetSocketAddress) {
                                InetSocketAddress isa = (InetSocketAddress) sender;
                                String ip = isa.getHostString();
                                String result = new String(p.getData(), 0, p.getLength());
                                SdkLogger.log("UdpUtil", "search", "--------------------------------" + result + "   ip:" + ip);
                                // The IP is recorded before parsing, so after a malformed packet
                                // from an address, later packets from it are skipped for the rest
                                // of this run.
                                if (!deviceips.contains(ip)) {
                                    deviceips.add(ip);
                                    PrinterDevice d = new PrinterDevice();
                                    d.setDeviceIp(ip);
                                    for (int i = 0; i < result.length(); i++) {

                                    }
                                    // 每个字段前有两位十六进制长度
                                    int x = 11;
                                    // Characters 9 and 10 hold the name length in hex, and the
                                    // name starts at 11; "04" takes characters 11 to 14. Two
                                    // characters are then skipped, a two-digit length follows, and
                                    // the port digits come after it, so "04" then "2710" gives
                                    // port 10000. The connection count is read the same way after
                                    // two more skipped characters.
                                    int y = x + Integer.valueOf(result.substring(9, x), 16);
                                    d.setDeviceName(result.substring(x, y));
                                    x = y + 2;
                                    y = x + 2;
                                    int y2 = y + Integer.valueOf(result.substring(x, y), 16);
                                    d.port = Integer.valueOf(result.substring(y, y2), 16);
                                    x = y2 + 2;
                                    y = x + 2;
                                    y2 = y + Integer.valueOf(result.substring(x, y), 16);
                                    d.connNum = Integer.valueOf(result.substring(y, y2), 16);
                                    d.setDeviceAddress(ip);
                                    SdkLogger.log("UdpUtil", "search", "回调ip:" + ip + "   connNum:" + d.connNum);
                                    l.onScan(d);
                                }
                            }
                        } catch (Exception e) {
                            SdkLogger.log("UdpUtil", "search", "--------------------------------:解析错误：" + e.getMessage());
                        }
                    }
                    searchSocket.disconnect();
                    searchSocket.close();
                    if (searchSocket != null)
                        searchSocket.close();
                } catch (SocketException e1) {
                    e1.printStackTrace();
                } finally {
                    if (searchSocket != null)
                        searchSocket.close();
                    // onFinish runs once per worker, including when the socket cannot be created
                    // or bound.
                    l.onFinish();
                }
            }
        });
    }

}
