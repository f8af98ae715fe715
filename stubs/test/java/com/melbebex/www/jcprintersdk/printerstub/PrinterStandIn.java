package com.melbebex.www.jcprintersdk.printerstub;

import android.bluetooth.BluetoothSocket;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Printer stand-in (test and example code): a label printer is a device, so the tests and the
 * example talk to this one. It answers the SDK's own protocol from the same CommandConstants and
 * DataGenerator frames the SDK builds: a Bluetooth frame (55 55 cmd len payload xor AA AA) is
 * answered with Bluetooth frames, a Wi-Fi frame (57 46 ip cmd len payload xor AA AA) with the
 * Wi-Fi reply form (57 46 cmd ...). Request opcodes the constants hold only as replies are taken
 * by CommandConstants' rule "reply = request + 0x10"; info requests 40 n are answered under 40+n.
 * <p>
 * It is configured with a name, type code, protocol version (0 to 4) and status (battery, cover,
 * paper, RFID tag); it keeps the settings it is sent, within its ranges. It decodes the page rows
 * it receives (row frames: row number, zone dot counts, run length), prints a page's copies when
 * the page ends (unless paused or in error), and reports progress in its page status (55 55 B3)
 * from what it printed (at protocol 0 and 1 also unasked, one status per label, 0.1 s apart);
 * {@link #printed()} is what it printed. {@link #failAfter} makes it report
 * a printer error (55 55 DB, and in the page status) during a job. It takes a firmware upgrade to
 * a version newer than its own over the CRC-checked messages, and then has that version.
 * <p>
 * Links: {@link #serveTcp()} (a loopback port: the Wi-Fi path, where the handshake comes in
 * Bluetooth frames and DataSendWiFi's requests in Wi-Fi frames), {@link #serve(BluetoothSocket)}
 * (the Robolectric Bluetooth socket, the Bluetooth path) or any stream pair, and
 * {@link #announce()} to 127.0.0.1:9999 in the text form UdpUtil.search reads.
 */
public class PrinterStandIn implements Closeable {

    /** A printed page: its rows as received, the rows that carry dots, its width and copies. */
    public static final class Page {
        public final int rows;
        public final int inkedRows;
        public final int width;
        public final int copies;

        Page(int rows, int inkedRows, int width, int copies) {
            this.rows = rows;
            this.inkedRows = inkedRows;
            this.width = width;
            this.copies = copies;
        }

        @Override
        public String toString() {
            return rows + " rows (" + inkedRows + " inked) x" + copies;
        }
    }

    /** An RFID tag in the printer: UUID, bar code, batch serial, total and used length, type. */
    public static final class Tag {
        public byte[] uuid = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
        public String barCode = "2000000000015";
        public String serial = "B1-0001";
        public int totalLength = 200;
        public volatile int usedLength;
        public int consumablesType = 1;
        /** The data last written to it. */
        public volatile byte[] written;
    }

    public final String name;
    public final int type;
    public final int version;
    /** Status: battery level, cover (1 open), paper (1 out), charging (1 on). */
    public volatile int battery = 4;
    public volatile int cover;
    public volatile int paper;
    public volatile int charging;
    /** The label's tag, null for none. */
    public volatile Tag tag = new Tag();
    /** The handshake answers busy, or reports a firmware error. */
    public volatile boolean busy;
    public volatile boolean firmwareError;
    public String serialNumber = "ST2024000001";
    public String antiFakeKey = "K7Q2-ST01";
    public byte[] hardwareVersion = {1, 2};
    public byte[] softwareVersion = {3, 28};
    public byte[] macAddress = {0x02, 0x00, 0x00, 0x12, 0x34, 0x56};
    public int areaCode = 1;
    /** Head width and resolution in dots; label gap in rows. */
    public int widthDots = 384;
    public int dpi = 203;
    public int gapRows = 16;
    /** Rows the printer buffers, rows per packet, bytes per write and ms between writes. */
    public int cacheRows = 1000;
    public int packetRows = 200;
    public int sendBytes = 512;
    public int sendInterval = 1;
    /** Its config block's style flags (protocol 4): the third is Wi-Fi setup over Bluetooth. */
    public String styleSupport = "111";
    /** The Wi-Fi network it was given: SSID and password. */
    public volatile String ssid;
    public volatile String password;

    /** Settings by setter opcode: {min, max, value, value after a reset}; the setter behind each info type. */
    private final Map<Integer, int[]> settings = new HashMap<>();
    private final Map<Integer, Integer> getters = new HashMap<>();

    private final List<Page> printed = new CopyOnWriteArrayList<>();
    private final List<Page> held = new ArrayList<>();
    /** Protocol 0 and 1: the page status it sends unasked, one per label printed (D110PrintTask reads them). */
    private final List<byte[]> labelReports = new ArrayList<>();
    private final List<byte[]> history = new ArrayList<>();
    private final List<Closeable> links = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private volatile boolean closed;

    // The job (labels printed, their rows, status sequence, pages ended) and the page being received.
    private boolean jobOpen;
    private boolean paused;
    private int jobLabels;
    private int jobRows;
    private int pagesEnded;
    private int seq;
    private int error;
    private int failAt = -1;
    private int failCode;
    private int copies = 1;
    private int pageRows;
    private int pageWidth;
    private int pageCopies;
    private int rowsReceived;
    private final BitSet inked = new BitSet();
    private int rfidReads;
    // A firmware upgrade: the version offered, the image so far (null: none), its CRC, packets held.
    private byte[] offered;
    private ByteArrayOutputStream image;
    private byte[] imageCrc;
    private int packets;
    private volatile boolean readyPending;
    private int rfidHits;

    public PrinterStandIn(String name, int type, int version) {
        this.name = name;
        this.type = type;
        this.version = version;
        setting(CommandConstants.SET_DENSITY, CommandConstants.DENSITY_GETTER, 1, 5, 3);
        setting(CommandConstants.SET_SPEED, CommandConstants.SPEED_GETTER, 1, 5, 3);
        setting(CommandConstants.SET_LABEL_TYPE, CommandConstants.LABEL_TYPE_GETTER, 1, 5, 1);
        setting(CommandConstants.SET_DEVICE_VOLUME, CommandConstants.DEVICE_VOLUME_GETTER, 0, 5, 3);
        setting(CommandConstants.SET_BLUETOOTH_VOLUME, CommandConstants.BLUETOOTH_VOLUME_GETTER, 0, 5, 3);
        setting(CommandConstants.SET_AUTO_SHUTDOWN, InstructionSetWiFi.getInstance().getPrinterAutoShutdownSuccessHead(), 1, 4, 2);
        setting(CommandConstants.SET_LANGUAGE, null, 1, 20, 1);
        setting(CommandConstants.SET_PRINT_MODE, null, 1, 2, 1);
        setting(CommandConstants.SET_ANTI_FAKE, null, 0, 3, 0);
    }

    /** A setting: its range and start value, and the info type (40+type head) that reads it back. */
    private void setting(byte setter, byte[] getterHead, int min, int max, int value) {
        settings.put((int) setter, new int[]{min, max, value, value});
        if (getterHead != null) {
            getters.put((getterHead[2] & 0xFF) - CommandConstants.INFO_REQUEST, (int) setter);
        }
    }

    /** The value a setter left. */
    public synchronized int setting(byte setter) {
        return settings.get((int) setter)[2];
    }

    /** What it printed, page by page. */
    public List<Page> printed() {
        return new ArrayList<>(printed);
    }

    /** Report the error code (1 cover open, 2 paper out, ...) once this many labels of the job are printed. */
    public synchronized void failAfter(int labels, int code) {
        failAt = labels;
        failCode = code;
    }

    /** The reported error is cleared (the cover closed, paper put in, ...). */
    public synchronized void clearError() {
        error = 0;
        printHeld();
    }

    /* ---------------- links ---------------- */

    /** Serves a loopback TCP port (the Wi-Fi path); returns the port. */
    public synchronized int serveTcp() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            links.add(server);
            thread(() -> {
                while (!closed) {
                    try {
                        Socket socket = server.accept();
                        links.add(socket);
                        thread(() -> {
                            try {
                                session(socket.getInputStream(), socket.getOutputStream(), false);
                            } catch (IOException ignored) {
                            }
                            links.remove(socket);
                            close(socket);
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return server.getLocalPort();
    }

    /**
     * Serves a stream pair: what the host writes, and where the stand-in writes for the host. The
     * input is polled (a piped stream's read waits up to a second), and a read error (a piped
     * stream whose last writer thread ended) is waited out until close().
     */
    public void serve(InputStream fromHost, OutputStream toHost) {
        thread(() -> session(fromHost, toHost, true));
    }

    /**
     * Serves a Robolectric Bluetooth socket before the SDK connects it: the stand-in reads what the
     * SDK writes from shadowOf(socket).getOutputStreamSink(). Its answers do not go through
     * getInputStreamFeeder(): a piped stream refuses every write once the last thread that read
     * it has ended ("Read end dead"), and the SDK reads from threads that end (jobs, queries). The
     * socket's input stream is set to a plain queue instead, readable from any thread.
     */
    public void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        ToHost toHost = new ToHost();
        ReflectionHelpers.setField(shadow, "inputStream", toHost);
        serve(shadow.getOutputStreamSink(), toHost.writer);
    }

    /** Bytes for the host, in order, readable from any thread. */
    private static final class ToHost extends InputStream {
        private byte[] bytes = new byte[0];
        final OutputStream writer = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (ToHost.this) {
                    int at = bytes.length;
                    bytes = Arrays.copyOf(bytes, at + len);
                    System.arraycopy(b, off, bytes, at, len);
                    ToHost.this.notifyAll();
                }
            }
        };

        @Override
        public synchronized int available() {
            return bytes.length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (bytes.length == 0 && len > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            int n = Math.min(len, bytes.length);
            System.arraycopy(bytes, 0, b, off, n);
            bytes = Arrays.copyOfRange(bytes, n, bytes.length);
            return n;
        }
    }

    /**
     * Announces the TCP port to 127.0.0.1:9999: a 9-character prefix, then the name, "P:" the port
     * and "C:" the hosts connected, each as two hex digits of length and the text (numbers in hex).
     */
    public void announce() throws IOException {
        int port = serveTcp();
        String text = "PRINTSTUB" + field(name) + "P:" + field(Integer.toHexString(port))
                + "C:" + field(Integer.toHexString(links.size() - 1));
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9999));
        }
    }

    private static String field(String value) {
        return String.format("%02X", value.length()) + value;
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable link : links) {
            close(link);
        }
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "printer-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads frames and answers each. A frame is 55 55 or 57 46 ip, then cmd len payload xor AA AA
     * (the xor over ip, cmd, len, payload); any other byte (the SDK's link probe) is passed over.
     */
    private void session(InputStream in, OutputStream out, boolean pipe) {
        byte[] buf = new byte[0];
        byte[] chunk = new byte[4096];
        while (!closed) {
            int n;
            try {
                if (pipe && in.available() == 0) {
                    sleep(2);
                    continue;
                }
                n = in.read(chunk, 0, pipe ? Math.min(chunk.length, in.available()) : chunk.length);
            } catch (IOException e) {
                if (!pipe) {
                    return;
                }
                sleep(20);
                continue;
            }
            if (n < 0) {
                return;
            }
            buf = Arrays.copyOf(buf, buf.length + n);
            System.arraycopy(chunk, 0, buf, buf.length - n, n);
            int at = 0;
            while (at + 1 < buf.length) {
                int wifi = buf[at] == InstructionSetWiFi.FRAME_HEADER && buf[at + 1] == InstructionSetWiFi.FRAME_HEADER_TAIL ? 1 : buf[at] == 0x55 && buf[at + 1] == 0x55 ? 0 : -1;
                if (wifi < 0) {
                    at++;
                    continue;
                }
                int body = wifi == 0 && image != null ? firmwareBody(buf, at) : 0;
                if (body < 0 || body > 0 && at + body + 8 > buf.length) {
                    break;
                }
                // During an upgrade the firmware messages: body, its CRC-32 and AA AA.
                byte[] message = Arrays.copyOfRange(buf, at + 2, at + 2 + body);
                if (body > 0 && Arrays.equals(DataGenerator.generateCyclicRedundancyCheck(message), Arrays.copyOfRange(buf, at, at + body + 8))) {
                    byte[][] reply;
                    synchronized (this) {
                        reply = firmware(message);
                    }
                    write(out, reply, false);
                    at += body + 8;
                    continue;
                }
                int lenAt = at + 3 + wifi;
                if (lenAt >= buf.length || lenAt + (buf[lenAt] & 0xFF) + 4 > buf.length) {
                    break;
                }
                int check = lenAt + 1 + (buf[lenAt] & 0xFF);
                byte xor = 0;
                for (int i = at + 2; i < check; i++) {
                    xor ^= buf[i];
                }
                if (xor != buf[check] || buf[check + 1] != (byte) 0xAA || buf[check + 2] != (byte) 0xAA) {
                    at++;
                    continue;
                }
                byte[][] reply;
                synchronized (this) {
                    reply = answer(buf[lenAt - 1] & 0xFF, Arrays.copyOfRange(buf, lenAt + 1, check));
                }
                write(out, reply, wifi == 1);
                if (readyPending) {
                    // An upgrade was taken: the printer asks for the image CRC once its flash is ready.
                    readyPending = false;
                    byte[][] ready = one(DataGenerator.generateCyclicRedundancyCheck(CommandConstants.CRC_CHECK_REQUEST));
                    thread(() -> {
                        sleep(200);
                        write(out, ready, false);
                    });
                }
                byte[][] reports;
                synchronized (this) {
                    reports = labelReports.toArray(new byte[0][]);
                    labelReports.clear();
                }
                for (byte[] report : reports) {
                    sleep(100);
                    write(out, one(report), wifi == 1);
                }
                at = check + 3;
            }
            buf = Arrays.copyOfRange(buf, at, buf.length);
        }
    }

    /** Writes the reply frames at once, in the Wi-Fi form (57 46 head) when asked over Wi-Fi. */
    private static void write(OutputStream out, byte[][] frames, boolean wifi) {
        if (frames == null) {
            return;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            byte[] f = frame.clone();
            if (wifi) {
                f[0] = InstructionSetWiFi.FRAME_HEADER;
                f[1] = InstructionSetWiFi.FRAME_HEADER_TAIL;
            }
            all.write(f, 0, f.length);
        }
        try {
            out.write(all.toByteArray());
            out.flush();
        } catch (IOException ignored) {
            // The host went away; its next request finds the link gone.
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* ---------------- the protocol ---------------- */

    private static byte[] frame(int cmd, int... payload) {
        byte[] data = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (byte) payload[i];
        }
        return DataGenerator.generateFrame((byte) cmd, data);
    }

    private static byte[] frame(byte[] head, byte[] payload) {
        return DataGenerator.generateFrame(head[2], payload);
    }

    private static byte[][] one(byte[] frame) {
        return new byte[][]{frame};
    }

    /** Whether cmd is the opcode (third byte) of the frame or head. */
    private static boolean is(int cmd, byte[] frame) {
        return cmd == (frame[2] & 0xFF);
    }

    private static int u16(byte[] p, int at) {
        return p.length < at + 2 ? 0 : (p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF);
    }

    private static void put(ByteArrayOutputStream b, int... values) {
        for (int v : values) {
            b.write(v);
        }
    }

    private static void text(ByteArrayOutputStream b, String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        b.write(t.length);
        b.write(t, 0, t.length);
    }

    /** The error a print step meets: a reported one, else the cover (1) or the paper (2). */
    private int currentError() {
        return error != 0 ? error : cover != 0 ? 1 : paper != 0 ? 2 : 0;
    }

    /** The answer to one request (null: none), as Bluetooth frames. */
    private byte[][] answer(int cmd, byte[] p) {
        if (is(cmd, CommandConstants.CONNECT)) {
            return one(busy ? CommandConstants.PRINTER_BUSY : firmwareError ? CommandConstants.CONNECT_ACK_FIRMWARE_ERROR
                    : version == 0 ? CommandConstants.CONNECT_ACK_V0 : version == 1 ? CommandConstants.CONNECT_ACK_V1
                    : CommandConstants.CONNECT_ACK_V2);
        }
        if (is(cmd, CommandConstants.QUERY_PRINTER_FREE)) {
            return one(busy || jobOpen ? CommandConstants.PRINTER_BUSY : CommandConstants.PRINTER_FREE);
        }
        if (is(cmd, CommandConstants.HEARTBEAT_COMMAND) || is(cmd, CommandConstants.HEARTBEAT_COMMAND_V3)) {
            // Battery, cover, paper, charging: the protocol-4 heartbeat under its own reply (D9), the others under DD.
            int request = version >= 4 && is(cmd, CommandConstants.HEARTBEAT_COMMAND_V3) ? cmd : CommandConstants.HEARTBEAT_COMMAND[2];
            return one(frame(request + 0x10, battery, cover, paper, charging));
        }
        if (is(cmd, CommandConstants.GET_PRINTER_STATUS)) {
            return one(statusBlock());
        }
        if (is(cmd, CommandConstants.GET_PRINTER_CONFIG)) {
            return one(version >= 4 ? configBlock() : CommandConstants.PRINTER_NOT_SUPPORTED);
        }
        if (cmd == CommandConstants.INFO_REQUEST && p.length > 0) {
            return one(info(p[0] & 0xFF));
        }
        if (settings.containsKey(cmd) && p.length > 0) {
            int[] s = settings.get(cmd);
            boolean ok = p[0] >= s[0] && p[0] <= s[1];
            if (ok) {
                s[2] = p[0];
            }
            return one(CommandConstants.settingReply((byte) cmd, ok));
        }
        if (cmd == CommandConstants.SET_RESET) {
            if (jobOpen) {
                return one(CommandConstants.RESET_REFUSE);
            }
            for (int[] s : settings.values()) {
                s[2] = s[3];
            }
            return one(CommandConstants.RESET_SUCCESS);
        }
        if (cmd == CommandConstants.SET_WIFI_NETWORK) {
            // SSID length, SSID, password length, password.
            int n = p.length > 0 ? p[0] & 0xFF : 0;
            boolean ok = n > 0 && p.length > n + 1 && p.length == n + 2 + (p[n + 1] & 0xFF);
            if (ok) {
                ssid = new String(p, 1, n, StandardCharsets.UTF_8);
                password = new String(p, n + 2, p.length - n - 2, StandardCharsets.UTF_8);
            }
            return one(CommandConstants.settingReply((byte) cmd, ok));
        }
        if (is(cmd, CommandConstants.POSITIONING_CALIBRATION)) {
            return one(currentError() == 0 ? CommandConstants.CALIBRATION_SUCCESS : CommandConstants.CALIBRATION_FAIL);
        }
        if (is(cmd, CommandConstants.QUERY_RFID_PARAMETER) || is(cmd, CommandConstants.QUERY_RFID2_PARAMETER)) {
            return one(rfid(is(cmd, CommandConstants.QUERY_RFID2_PARAMETER)));
        }
        if (cmd == CommandConstants.WRITE_RFID) {
            Tag t = tag;
            if (t != null && p.length > 0) {
                t.written = p.clone();
            }
            return one(CommandConstants.settingReply((byte) cmd, t != null && p.length > 0));
        }
        if (is(cmd, CommandConstants.GET_RFID_SUCCESS_TIMES)) {
            return one(frame(CommandConstants.RFID_SUCCESS_TIMES_HEAD[2], tag != null ? 1 : 0,
                    rfidReads >> 24, rfidReads >> 16, rfidReads >> 8, rfidReads,
                    rfidHits >> 24, rfidHits >> 16, rfidHits >> 8, rfidHits));
        }
        if (cmd == CommandConstants.HISTORY_REQUEST) {
            // Record n (from 1): number, used length, tag UUID; past the last, the end of the list.
            int n = p.length > 0 ? p[0] & 0xFF : 1;
            if (n < 1 || n > history.size()) {
                return one(frame(CommandConstants.HISTORY_END_HEAD[2], history.size()));
            }
            byte[] record = history.get(n - 1);
            record[0] = (byte) n;
            return one(frame(CommandConstants.HISTORY_RECORD_HEAD, record));
        }
        if (cmd == (CommandConstants.UPDATE_FIRMWARE & 0xFF) && p.length == 2) {
            // The version offered (major, minor): one newer than its own is taken, any other refused.
            if (u16(p, 0) <= u16(softwareVersion, 0)) {
                return one(DataGenerator.generateUpdateFirmwareInstructionCheck(1, false));
            }
            offered = p.clone();
            image = new ByteArrayOutputStream();
            imageCrc = null;
            packets = 0;
            readyPending = true;
            return one(DataGenerator.generateUpdateFirmwareInstructionCheck(0, false));
        }
        return print(cmd, p);
    }

    /** The body length of the firmware message at at (91 CRC, 92 ack, 9C end: 5; 9B data: 4 + count); -1 not all in. */
    private static int firmwareBody(byte[] buf, int at) {
        if (at + 2 >= buf.length) {
            return -1;
        }
        byte cmd = buf[at + 2];
        if (cmd == CommandConstants.FIRMWARE_DATA) {
            return at + 5 < buf.length ? 4 + (buf[at + 5] & 0xFF) : -1;
        }
        boolean fixed = cmd == CommandConstants.FIRMWARE_CRC || cmd == CommandConstants.FIRMWARE_DATA_END || cmd == CommandConstants.CRC_UPDATE_ACK[0];
        return fixed ? 5 : 0;
    }

    /**
     * An upgrade step: the image CRC and each data packet in order are answered with the packets
     * held (9A); the end of data with success, the offered version now its own, when the image
     * has the CRC, else failure; the host's ack ends the upgrade.
     */
    private byte[][] firmware(byte[] m) {
        if (m[0] == CommandConstants.FIRMWARE_CRC) {
            imageCrc = Arrays.copyOfRange(m, 1, 5);
        } else if (m[0] == CommandConstants.FIRMWARE_DATA) {
            if (u16(m, 1) == packets) {
                image.write(m, 4, m.length - 4);
                packets++;
            }
        } else if (m[0] == CommandConstants.FIRMWARE_DATA_END) {
            boolean ok = Arrays.equals(DataGenerator.generateCyclicRedundancyCheckInstruction(image.toByteArray()), imageCrc);
            if (ok) {
                softwareVersion = offered;
            }
            return one(DataGenerator.generateCyclicRedundancyCheck(ok ? CommandConstants.CRC_UPDATE_SUCCESS : CommandConstants.CRC_UPDATE_FAILURE));
        } else {
            image = null;
            return null;
        }
        return one(DataGenerator.generateCyclicRedundancyCheck(new byte[]{CommandConstants.FIRMWARE_PROGRESS, (byte) (packets >> 8), (byte) packets, 0, 0}));
    }

    /** The reply 40+n to the info request of type n; a type it does not have is not supported. */
    private byte[] info(int n) {
        int h = CommandConstants.INFO_REQUEST + n;
        byte[] head = {0x55, 0x55, (byte) h};
        InstructionSetWiFi w = InstructionSetWiFi.getInstance();
        if (getters.containsKey(n)) {
            return frame(h, settings.get(getters.get(n))[2]);
        }
        if (is(h, CommandConstants.PRINTER_TYPE_COMMAND)) {
            return frame(h, type >> 8, type);
        }
        if (is(h, CommandConstants.ELECTRICITY_HEAD)) {
            return frame(h, battery);
        }
        if (is(h, CommandConstants.AREA_CODE_GETTER)) {
            return frame(h, areaCode);
        }
        if (is(h, CommandConstants.SN_GETTER)) {
            return frame(head, serialNumber.getBytes(StandardCharsets.US_ASCII));
        }
        if (is(h, CommandConstants.ANTI_FAKE_HEAD)) {
            return frame(head, antiFakeKey.getBytes(StandardCharsets.US_ASCII));
        }
        if (is(h, CommandConstants.LABEL_GAP_HEAD)) {
            return frame(h, gapRows >> 8, gapRows);
        }
        if (is(h, w.getPrinterSoftwareVersionSuccessHead())) {
            return frame(head, softwareVersion);
        }
        if (is(h, w.getPrinterHardwareVersionSuccessHead())) {
            return frame(head, hardwareVersion);
        }
        if (is(h, CommandConstants.BLUETOOTH_ADDRESS_GETTER)) {
            return frame(head, macAddress);
        }
        if (is(h, CommandConstants.PRINTER_INFORMATION_HEAD)) {
            // Hardware and software version, then the flags: RFID read (bit 0) and write (bit 1).
            return frame(h, hardwareVersion[0], hardwareVersion[1], softwareVersion[0], softwareVersion[1], 3);
        }
        return CommandConstants.PRINTER_NOT_SUPPORTED;
    }

    /** The tag's data (1B: state, UUID, bar code, serial, lengths, type) or lengths (1D); state 0 alone for no tag. */
    private byte[] rfid(boolean lengths) {
        byte[] head = lengths ? CommandConstants.RFID2_PARAMETER_HEAD : CommandConstants.RFID_PARAMETER_HEAD;
        Tag t = tag;
        rfidReads++;
        if (t == null) {
            return frame(head, new byte[]{0});
        }
        rfidHits++;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        if (!lengths) {
            b.write(t.uuid.length);
            b.write(t.uuid, 0, t.uuid.length);
            text(b, t.barCode);
            text(b, t.serial);
        }
        put(b, t.totalLength >> 8, t.totalLength, t.usedLength >> 8, t.usedLength);
        if (!lengths) {
            b.write(t.consumablesType);
        }
        return frame(head, b.toByteArray());
    }

    /** The status block B5: caches, packet and write sizes, colour support, protocol version (CommandConstants.STATUS_*). */
    private byte[] statusBlock() {
        byte[] p = new byte[CommandConstants.STATUS_PROTOCOL_VERSION + 2 - 4];
        int[][] fields = {{CommandConstants.STATUS_SINGLE_COLOR_CACHE, cacheRows}, {CommandConstants.STATUS_PACKET_SIZE, packetRows},
                {CommandConstants.STATUS_DOUBLE_COLOR_CACHE, 0}, {CommandConstants.STATUS_SEND_PACKET_LENGTH, sendBytes},
                {CommandConstants.STATUS_PACKET_INTERVAL, sendInterval}, {CommandConstants.STATUS_PROTOCOL_VERSION, version}};
        for (int[] f : fields) {
            p[f[0] - 4] = (byte) (f[1] >> 8);
            p[f[0] - 3] = (byte) f[1];
        }
        p[CommandConstants.STATUS_SUPPORT_COLOR - 4] = 0;
        return frame(CommandConstants.PRINTER_STATUS_HEAD, p);
    }

    /** The configuration block B6, as ByteResolveUtil.reslovePrinterConfig reads it, from the settings' ranges. */
    private byte[] configBlock() {
        int[] speed = settings.get((int) CommandConstants.SET_SPEED);
        int[] shutdown = settings.get((int) CommandConstants.SET_AUTO_SHUTDOWN);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        put(b, widthDots >> 8, widthDots, dpi >> 8, dpi, 2, shutdown[1], shutdown[0], speed[1], speed[0]);
        int[] labels = settings.get((int) CommandConstants.SET_LABEL_TYPE);
        StringBuilder types = new StringBuilder();
        for (int i = labels[0]; i <= labels[1]; i++) {
            types.append(i);
        }
        for (String s : new String[]{styleSupport, types.toString(), "1", name, "11", tag != null ? "11" : "00", "0", "00"}) {
            text(b, s);
        }
        return frame(CommandConstants.PRINTER_CONFIG_HEAD, b.toByteArray());
    }

    /** Job, page and status commands; page rows come without a reply. */
    private byte[][] print(int cmd, byte[] p) {
        int err = currentError();
        byte[][] failed = one(DataGenerator.generateAbnormalResponse(err));
        boolean blank = cmd == (CommandConstants.ROW_BLANK & 0xFF);
        if (blank || cmd == (CommandConstants.ROW_RLE & 0xFF) || cmd == (CommandConstants.ROW_INDEX & 0xFF)) {
            // Row number (two bytes); inked rows add three zone dot counts; then the run of equal rows.
            int row = u16(p, 0);
            int run = p.length > (blank ? 2 : 5) ? p[blank ? 2 : 5] & 0xFF : 0;
            rowsReceived = Math.max(rowsReceived, row + run);
            if (!blank && run > 0 && (p[2] | p[3] | p[4]) != 0) {
                inked.set(row, row + run);
            }
            return null;
        }
        if (is(cmd, CommandConstants.PAGE_STATUS_REQUEST)) {
            // 55 55 B3: labels printed, sequence, pages ended, free rows, error, state (2 paused);
            // with an error, the error report 55 55 DB after it.
            int free = Math.max(0, cacheRows - pageRows);
            byte[] b3 = frame(CommandConstants.PAGE_STATUS_HEADER[2], jobLabels >> 8, jobLabels, seq, pagesEnded,
                    free >> 8, free, err, paused ? 2 : jobOpen ? 1 : 0);
            return err == 0 ? one(b3) : new byte[][]{b3, failed[0]};
        }
        if (is(cmd, CommandConstants.START_PRINT)) {
            if (err != 0) {
                return one(CommandConstants.REFUSE_START_PRINT);
            }
            jobOpen = true;
            paused = false;
            jobLabels = 0;
            jobRows = 0;
            pagesEnded = 0;
            copies = 1;
            held.clear();
            startPage();
            return one(CommandConstants.ALLOW_START_PRINT);
        }
        if (is(cmd, CommandConstants.END_PRINT)) {
            // End or cancel: an unfinished or held page is dropped; a job that printed goes to the history.
            if (jobOpen && jobLabels > 0) {
                // The length used, in mm at 8 dots a mm, goes to the record and the tag.
                Tag t = tag;
                int used = jobRows / 8;
                byte[] uuid = t == null ? new byte[0] : t.uuid;
                byte[] record = Arrays.copyOf(new byte[]{0, (byte) (used >> 8), (byte) used}, 3 + uuid.length);
                System.arraycopy(uuid, 0, record, 3, uuid.length);
                history.add(record);
                if (t != null) {
                    t.usedLength += used;
                }
            }
            jobOpen = false;
            paused = false;
            held.clear();
            error = 0;
            startPage();
            return one(CommandConstants.ALLOW_END_PRINT);
        }
        if (cmd == CommandConstants.PAUSE_RESUME && p.length > 0) {
            paused = jobOpen && p[0] == 1;
            printHeld();
            return one(CommandConstants.settingReply((byte) cmd, jobOpen));
        }
        if (cmd == CommandConstants.PRINT_QUANTITY) {
            copies = Math.max(1, u16(p, 0));
            return one(CommandConstants.RECEIVED_PRINT_QUANTITY);
        }
        if (err != 0) {
            return failed;
        }
        if (is(cmd, CommandConstants.START_PAGE_PRINT)) {
            startPage();
            return one(CommandConstants.ALLOW_PAGE_PRINT);
        }
        if (cmd == CommandConstants.PAGE_SIZE) {
            // Wi-Fi: rows. Protocol 3: rows, columns, copies. Protocol 4: rows, columns, type,
            // offset, then the cut flag or the page's copies.
            pageRows = u16(p, 0);
            pageWidth = u16(p, 2);
            pageCopies = p.length == 6 ? u16(p, 4) : p.length == 9 ? u16(p, 7) : 0;
            return one(CommandConstants.RECEIVED_PAGE_HEIGHT);
        }
        if (cmd == CommandConstants.DATA_CHECK) {
            // The host's count of rows sent (Bluetooth, four bytes) or its packet number (Wi-Fi, two).
            int sent = p.length >= 4 ? u16(p, 0) << 16 | u16(p, 2) : Math.min(u16(p, 0) * packetRows, Math.max(pageRows, 1));
            return one(frame(CommandConstants.DATA_CHECK_HEAD[2], rowsReceived >= sent ? 1 : 3));
        }
        if (is(cmd, CommandConstants.END_PAGE_PRINT)) {
            pagesEnded++;
            held.add(new Page(rowsReceived, inked.cardinality(), pageWidth, pageCopies > 0 ? pageCopies : copies));
            startPage();
            printHeld();
            return one(CommandConstants.ALLOW_END_PAGE_PRINT);
        }
        return one(CommandConstants.PRINTER_NOT_SUPPORTED);
    }

    private void startPage() {
        pageRows = 0;
        pageWidth = 0;
        pageCopies = 0;
        rowsReceived = 0;
        inked.clear();
    }

    /** Prints the pages ended so far, unless paused or in error; the error asked for comes once its label is out. */
    private void printHeld() {
        while (!held.isEmpty() && !paused && currentError() == 0) {
            Page page = held.remove(0);
            printed.add(page);
            jobLabels += page.copies;
            jobRows += page.rows * page.copies;
            seq++;
            for (int label = jobLabels - page.copies + 1; version < 2 && label <= jobLabels; label++) {
                labelReports.add(frame(CommandConstants.PAGE_STATUS_HEADER[2], label >> 8, label, seq, pagesEnded, 0, 0, 0, 1));
            }
            if (failAt >= 0 && jobLabels >= failAt) {
                error = failCode;
                failAt = -1;
            }
        }
    }
}
