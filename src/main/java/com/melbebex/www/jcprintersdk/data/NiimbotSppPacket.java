/*
 * Parses and builds frames of the form 0x55 0x55, command byte, length byte, payload, checksum,
 * 0xAA 0xAA, where the checksum is the XOR of the command, the length and every payload byte.
 * readFromInputStream takes the bytes currently available on a stream and calls read(byte[], int)
 * on a fresh instance for each frame. Each call locates and parses one frame and returns the
 * offset just past it. toBytes assembles the wire form from the fields and caches it in bytes,
 * which fromBytes also sets to the raw frame. responseCmd lists the command bytes that isResponse
 * accepts from another packet.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * +-----------------+--------------+---------------+-------------+-----------+-----------+-----------+
 * | packet_header   | package_type | data_length   | payload     | checksum  | end_byte1 | end_byte2 |
 * +-----------------+--------------+---------------+-------------+-----------+-----------+-----------+
 * | \x55\x55        | 1 byte       | 1 byte        | n bytes     | 1 byte    | \xAA      | \xAA      |
 * +-----------------+--------------+---------------+-------------+-----------+-----------+-----------+
 * </pre>
 */
public class NiimbotSppPacket extends AbstractPacket {
    /**
     * \x55
     */
    private static final byte FRAME_HEAD = 0x55;
    /**
     * \xAA
     */
    private final static byte FRAME_TAIL = (byte) 0xAA;
    /**
     * Set once read parses a frame; from then on read returns 0, so each instance holds at most
     * one frame.
     */
    public boolean isInit = false;
    public byte[] frameHead = {FRAME_HEAD, FRAME_HEAD};
    /**
     * command word
     */
    public byte[] cmdWord = new byte[]{0};

    /**
     * Description of element/data length (total length of data segments)
     */
    public byte[] dataLength = new byte[]{0};

    /**
     * payload, its length is kept in {@link #dataLength}
     */
    public byte[] data = new byte[1];
    /**
     * verification bits
     */
    public byte[] check = new byte[]{0};
    /**
     * end tag
     */
    public byte[] frameTail = {FRAME_TAIL, FRAME_TAIL};
    // 可作为响应的命令字
    public byte[] responseCmd = new byte[]{};
    /**
     * Wire form of the frame: the raw input after fromBytes, or the assembled array after the
     * first toBytes; once set, toBytes returns it as is.
     */
    public byte[] bytes = null;

    public NiimbotSppPacket() {
    }

    /**
     * setData also sets the length byte, whose cast keeps only the low 8 bits, so payloads must be
     * at most 255 bytes for it to match; a 300-byte payload would record 44.
     */
    public NiimbotSppPacket(byte cmdHex, byte[] data) {
        this.cmdWord[0] = cmdHex;
        this.setData(data);
    }

    public static NiimbotSppPacket[] readFromInputStream(InputStream inputStream) {
        final List<NiimbotSppPacket> packetList = new ArrayList<>();
        try {
            // Reads only what available() reports at this moment, without waiting for more; an
            // IOException gives an empty array rather than a partial list.
            int length = inputStream.available();
            byte[] received = new byte[length];
            int count = inputStream.read(received);
            // read may fill fewer bytes than requested, so the buffer is trimmed to what was
            // actually read.
            if (count != received.length) {
                byte[] temp = new byte[count];
                System.arraycopy(received, 0, temp, 0, temp.length);
                received = temp;
            }
            SdkLogger.debug(NiimbotSppPacket.class.getSimpleName(), "readFromInputStream", "read: " + ByteUtil.toHexLog(received));
            NiimbotSppPacket packet = new NiimbotSppPacket();
            int packetStart = 0;
            while (true) {
                // A result of 0 means there is no further complete, valid frame from packetStart
                // on, which ends the loop; bytes after the last frame are dropped.
                int packetEnd = packet.read(received, packetStart);
                if (packetEnd <= 0) {
                    break;
                }
                // read() returns the offset after the frame, so the next search starts there.
                packetStart = packetEnd;
                packetList.add(packet);
                // A new instance is needed for each frame because isInit makes a used one return
                // 0.
                packet = new NiimbotSppPacket();
            }
        } catch (IOException e) {
            return new NiimbotSppPacket[]{};
        }
        return packetList.toArray(new NiimbotSppPacket[]{});
    }

    public void fromBytes(byte[] packet) {
        // Head, tail and checksum are not checked here, since read checks them before calling; a
        // buffer shorter than the length byte implies makes ByteBuffer throw.
        if (packet.length == 0) {
            throw new IllegalArgumentException("bytes cannot be empty");
        }
        ByteBuffer buffer = ByteBuffer.allocate(packet.length);
        buffer.put(packet);
        buffer.rewind();
        buffer.get(this.frameHead).get(this.cmdWord).get(this.dataLength);
        // The payload array is sized from the length byte just read; payload, checksum and the two
        // tail bytes then follow in order.
        this.data = new byte[ByteUtil.byteArray2Int(this.dataLength)];
        buffer.get(this.data).get(this.check).get(this.frameTail);
        this.bytes = packet;
    }

    public byte getCommandWord() {
        return cmdWord[0];
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        this.dataLength[0] = (byte) data.length;
    }

    @Override
    public boolean hasResponse() {
        return this.responseCmd.length > 0;
    }

    /**
     * The hash is the command byte sign-extended, so command 0xAA hashes to -86.
     */
    @Override
    public int hashCode() {
        return cmdWord[0];
    }

    @Override
    public boolean isResponse(AbstractPacket packet) {
        if (!(packet instanceof NiimbotSppPacket)) {
            return false;
        }
        // An empty responseCmd never matches, in line with hasResponse returning false.
        for (byte word : responseCmd) {
            if (word == ((NiimbotSppPacket) packet).cmdWord[0]) {
                SdkLogger.debug(NiimbotSppPacket.class.getSimpleName(), "isResponse", "true");
                return true;
            }
        }
        return false;
    }

    /**
     * @return 读取到的包之后的下一个偏移，未读到时为 0
     */
    @Override
    public int read(byte[] byteBuffer) {
        return read(byteBuffer, 0);
    }

    /**
     * @return 读取到的包之后的下一个偏移，未读到时为 0
     */
    public int read(byte[] byteBuffer, int index) {
        // Bad arguments return 0, the same result as finding no frame.
        if (index < 0 || byteBuffer == null) {
            SdkLogger.error(NiimbotSppPacket.class.getSimpleName(), "read", "offset < 0 || byteBuffer == null");
            return 0;
        }

        if (isInit) {
            // for now, one and only one
            return 0;
        }

        // 每个位置都尝试作为帧头，失败后从下一个字节继续查找
        for (int start = index; start < byteBuffer.length; start++) {
            index = start;
            // Any index past the end, such as a frame cut off at the end of the buffer, throws
            // ArrayIndexOutOfBoundsException; the catch lets the scan move on to the next start
            // byte.
            try {
                if (byteBuffer[index++] == FRAME_HEAD && byteBuffer[index++] == FRAME_HEAD) {
                    byte cmdHex = byteBuffer[index++];
                    // The length byte is unsigned: payloads of 128 to 255 bytes are valid.
                    int len = byteBuffer[index++] & 0xFF;
                    // The length is XORed as an int and cut back to a byte, keeping the same low 8
                    // bits. For 55 55 01 01 05 05 AA AA this gives 01^01 = 00, then ^05 = 05,
                    // which matches the checksum byte, so the 8-byte frame is accepted.
                    byte checkbit = (byte) (cmdHex ^ len);
                    for (int i = 0; i < len; i++) {
                        checkbit = (byte) (byteBuffer[index++] ^ checkbit);
                    }
                    // A checksum or tail mismatch rejects only this start position; the next
                    // iteration tries start + 1.
                    if (checkbit != byteBuffer[index++]) {
                        continue;
                    }
                    if (byteBuffer[index++] != FRAME_TAIL) {
                        continue;
                    }
                    if (byteBuffer[index++] != FRAME_TAIL) {
                        continue;
                    }
                    byte[] packet = new byte[index - start];
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = byteBuffer[start + i];
                    }
                    fromBytes(packet);
                    isInit = true;
                    this.cmdWord = new byte[]{cmdHex};
                    // The offset just past the frame's tail, e.g. 8 for the example frame at start
                    // 0.
                    return start + packet.length;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
        }
        return 0;

    }

    @Override
    public int read(InputStream inputStream) throws IOException {
        // Returns -2 when no bytes are available, 0 when parsing fails, and otherwise the count
        // read.
        int count = inputStream.available();
        if (count == 0) {
            return -2;
        }
        byte[] received = new byte[count];
        inputStream.read(received);
        try {
            // Assumes the available bytes form exactly one frame. Bytes that do not hold one
            // give 0, as read(byte[]) does when it finds none.
            this.fromBytes(received);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        return count;
    }

    @Override
    public byte[] toBytes() {
        if (this.bytes != null) {
            return this.bytes;
        }

        ByteBuffer buffer = ByteBuffer.allocate(
                this.frameHead.length
                        + this.cmdWord.length
                        + this.dataLength.length
                        + this.data.length
                        + this.check.length
                        + this.frameTail.length);

        buffer.put(frameHead);
        buffer.put(cmdWord);
        buffer.put(dataLength);
        buffer.put(data);

        // check is XORed in place from its current value, which is 0 for a fresh packet, and the
        // cache in bytes keeps this from running twice on one packet. Command 0x01 with payload
        // {0x05} gives 0x01^0x01^0x05 = 0x05.
        this.check[0] ^= cmdWord[0];
        this.check[0] ^= dataLength[0];
        for (byte b : data) {
            this.check[0] = (byte) (b ^ this.check[0]);
        }
        buffer.put(check);
        buffer.put(frameTail);

        return bytes = buffer.array();
    }

    @Override
    public String toString() {
        return " command " + ByteUtil.toHexLog(this.cmdWord);
    }

    @Override
    public byte[] write() {
        // Same array as toBytes, including a cached one.
        return toBytes();
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        outputStream.write(toBytes());
    }

}
