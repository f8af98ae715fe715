/*
 * Collects the printers that answer a UDP discovery broadcast into a list shared with the sender.
 * run blocks on the session socket while the session's receiving flag is set and scans each
 * datagram byte by byte for frames. Each frame whose header and end markers match goes to
 * handlePacket. That method keeps only type 24 frames with a matching checksum, builds a
 * PrinterDevice through parseDevice, and adds it unless its IP is already listed.
 */
package com.melbebex.www.jcprintersdk.search;

import com.melbebex.www.jcprintersdk.UdpSession;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.data.DataCheckWiFi;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;

/**
 * @Description: 查找UDP控制板网络打印机线程
 **/
public class ReceiveUdpRunnable implements Runnable {
    public UdpSession udpSession;
    /**
     * Entries are added on the receiving thread and never removed here.
     */
    public ArrayList<PrinterDevice> devices;

    public ReceiveUdpRunnable(UdpSession udpSession, ArrayList<PrinterDevice> devices) {
        this.udpSession = udpSession;
        this.devices = devices;
    }

    @Override
    public void run() {
        if (udpSession.getSocket() == null || udpSession.getSocket().isClosed()) {
            return;
        }
        while (udpSession.isReceiving()) {
            try {
                if (udpSession.getSocket() == null) {
                    udpSession.setReceiving(false);
                    return;
                }
                DatagramPacket received = udpSession.getReceivePacket();
                // Blocks until a datagram arrives. Closing the socket from another thread makes
                // this throw a SocketException, which the catch absorbs before the loop rechecks
                // the receiving flag.
                udpSession.getSocket().receive(received);
                if (udpSession.getReceivePacket().getAddress() == null || udpSession.getReceivePacket().getAddress().getAddress() == null) {
                    continue;
                }
                byte[] data = udpSession.getReceivePacket().getData();
                int dataLength = received.getLength();
                int packetLoc = 0;  //数据包起始位置
                int packetEnd;      //数据包终止位置
                while (packetLoc < dataLength) { //判断是否还存在一个数据包头
                    if (packetLoc + 3 < dataLength) {
                        int packetDataLength = ByteUtil.byte2int(data[packetLoc + 3]);

                        // A frame is two header bytes, a type byte, a length byte, the payload,
                        // one checksum byte and two end bytes, so it spans 7 plus the payload
                        // length; a length byte of 4 gives packetEnd = packetLoc + 11.
                        packetEnd = packetLoc + 7 + packetDataLength;
                        if (packetEnd > dataLength) { //存在一个数据包 剩余数据长度无法组成一个完整的数据包
                            // Scanning of this datagram stops at the first start whose declared
                            // length overruns it, so later bytes are not examined.
                            break;
                        }
                        if (InstructionSetWiFi.FRAME_HEADER == data[packetLoc] && data[packetLoc + 1] == InstructionSetWiFi.FRAME_HEADER_TAIL // 头部校验
                                && data[packetEnd - 2] == InstructionSetWiFi.FRAME_END && data[packetEnd - 1] == InstructionSetWiFi.FRAME_END_TAIL) { //尾部校验
                            handlePacket(data, dataLength, packetLoc, packetEnd);
                        }
                    }
                    // Advances by one byte even after a matched frame, so bytes inside a frame are
                    // also tried as frame starts.
                    packetLoc++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * handlePacket
     *
     * @param data 数据
     */
    public final void handlePacket(byte[] data, int dataLength, int packetLoc, int packetEnd) {
        int packetDataLength;
        int checksum;      //数据包和校验和
        int checksumLoc;      //校验和起始位置
        // Only type 24 frames are read as device replies; others are dropped without notice.
        if (24 == data[(packetLoc + 2)]) { // 获取数据包类型
            packetDataLength = ByteUtil.byte2int(data[(packetLoc + 3)]);
            checksumLoc = packetLoc + 4 + packetDataLength;
            checksum = DataCheckWiFi.getCheckData(data, packetLoc); //校验和
            // The checksum byte sits right after the payload and must lie inside the received
            // length; with a payload of 4 at offset 0 that is byte 8.
            if (checksum == data[checksumLoc] && (ByteUtil.byte2int(data[packetLoc + 3]) + packetLoc + 4) < dataLength) { //校验和计算
                //获取打印机的信息
                PrinterDevice printerDevice = parseDevice(data, packetLoc, packetEnd);
                // Duplicates are judged by IP string alone, so a later reply from the same address
                // never replaces the first entry.
                boolean known = false;
                for (PrinterDevice item :
                        devices) {
                    if (printerDevice.getDeviceIp().equals(item.getDeviceIp())) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    devices.add(printerDevice);
                }
            }
        }
    }

    /**
     * 解析打印机
     *
     * @param data
     * @param packetLoc
     * @param packetEnd
     */
    public final PrinterDevice parseDevice(byte[] data, int packetLoc, int packetEnd) {
        PrinterDevice printerDevice = new PrinterDevice();
        StringBuilder sb = new StringBuilder();
        // A span of 11 means a 4-byte payload holding only the IP, so name and MAC are set to
        // empty strings.
        if (packetEnd - packetLoc == 11) {
            sb.append(ByteUtil.byte2int(data[packetLoc + 4]));
            sb.append(".").append(ByteUtil.byte2int(data[packetLoc + 5])).append(".");
            sb.append(ByteUtil.byte2int(data[packetLoc + 6])).append(".").append(ByteUtil.byte2int(data[packetLoc + 7]));
            printerDevice.setDeviceIp(sb.toString());
            printerDevice.setDeviceName("");
            printerDevice.setDeviceAddress("");
        } else {
            // Field offsets from the frame start: IP at 4–7, MAC at 8–13 and name from 14.
            sb.append(ByteUtil.byte2int(data[packetLoc + 4]));
            sb.append(".").append(ByteUtil.byte2int(data[packetLoc + 5]));
            sb.append(".").append(ByteUtil.byte2int(data[packetLoc + 6]));
            sb.append(".").append(ByteUtil.byte2int(data[packetLoc + 7]));
            printerDevice.setDeviceIp(sb.toString());
            sb.delete(0, sb.length());

            sb.append(toHex(data[packetLoc + 8])).append(":").append(toHex(data[packetLoc + 9]))
                    .append(":").append(toHex(data[packetLoc + 10])).append(":")
                    .append(toHex(data[packetLoc + 11])).append(":").append(toHex(data[packetLoc + 12]))
                    .append(":").append(toHex(data[packetLoc + 13]));
            printerDevice.setDeviceAddress(sb.toString());

            // The payload holds 4 IP bytes and 6 MAC bytes before the name, hence minus 10; a
            // payload length of 16 gives a 6-byte name starting at packetLoc + 14.
            int nameLength = ByteUtil.byte2int(data[(packetLoc + 3)]) - 10;
            // Clamps the name length to the range 0 to the bytes remaining after the name's start,
            // so the arraycopy stays in bounds.
            nameLength = Math.max(0, Math.min(nameLength, data.length - packetLoc - 14));
            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(data, packetLoc + 14, nameBytes, 0, nameLength);
            printerDevice.setDeviceName(new String(nameBytes));
        }
        return printerDevice;
    }

    /**
     * Masks the byte to 0–255 and pads it to two lowercase hex digits, so 10 becomes "0a" and -1
     * becomes "ff".
     */
    public static String toHex(byte b) {
        String result = Integer.toHexString(b & 0xFF);
        if (result.length() < 2) {
            result = '0' + result;
        }
        return result;
    }
}
