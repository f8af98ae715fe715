package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class FrameAndReplyTest {

    /** An in-memory link: each command written is answered at once by the printer function. */
    private static class Link {
        final List<byte[]> written = new ArrayList<>();
        /**
         * Reply bytes not yet read. pos indexes into this array and is reset whenever the array is
         * rebuilt.
         */
        private byte[] pending = new byte[0];
        private int pos;

        final InputStream in = new InputStream() {
            @Override
            public int available() {
                // A reply counts as available as soon as the command is written, so a reader that
                // polls available() never waits.
                return pending.length - pos;
            }

            @Override
            public int read() {
                // The mask keeps bytes 0x80 to 0xFF as 128 to 255; otherwise 0xFF would read as -1
                // and look like end of stream.
                return pos < pending.length ? pending[pos++] & 0xFF : -1;
            }
        };
        final OutputStream out;

        Link(Function<byte[], byte[]> printer) {
            out = new OutputStream() {
                @Override
                public void write(int b) {
                    // A single byte goes through the array write, so it counts as its own command
                    // and gets its own reply.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    byte[] command = Arrays.copyOfRange(b, off, off + len);
                    written.add(command);
                    // Unread bytes of earlier replies stay ahead of the new one, so replies queue
                    // in the order the commands were written.
                    pending = concat(Arrays.copyOfRange(pending, pos, pending.length), printer.apply(command));
                    pos = 0;
                }
            };
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The printer's Wi-Fi form of a reply frame: the same bytes under the head 57 46. */
    private static byte[] wifi(byte[] frame) {
        // Only the two head bytes change; every later byte, check included, stays as the frame had
        // it.
        byte[] out = frame.clone();
        out[0] = 0x57;
        out[1] = 0x46;
        return out;
    }

    @Test
    public void packetReaderFindsEveryFrameAndRefusesBadCheckOrTail() throws Exception {
        byte[] small = new NiimbotSppPacket((byte) 0x40, new byte[]{1}).toBytes();
        byte[] big = new NiimbotSppPacket((byte) 0x62, new byte[200]).toBytes();
        // Three frames back to back in one stream must all be found, including one with 200 data
        // bytes.
        NiimbotSppPacket[] packets = NiimbotSppPacket.readFromInputStream(new ByteArrayInputStream(concat(small, small, big)));
        assertEquals(3, packets.length);
        assertEquals(200, packets[2].getData().length);

        byte[] badCheck = small.clone();
        badCheck[5] ^= 1;
        byte[] badTail = small.clone();
        badTail[7] = 0;
        // read returns 0 for a frame it refuses, whether the check byte or the tail is wrong.
        assertEquals(0, new NiimbotSppPacket().read(badCheck));
        assertEquals(0, new NiimbotSppPacket().read(badTail));
        // from a stream, a frame cut short is not taken as read
        assertEquals(0, new NiimbotSppPacket().read(new ByteArrayInputStream(Arrays.copyOf(big, 100))));
    }

    @Test
    public void speedAndDensityRepliesEndingInALineBreakAreRead() {
        // Both replies end in a line break, and the density one has a space before it, so the
        // number must be read without either.
        assertEquals(3, DataCheckWithCommand.Companion.checkPrinterSpeed("SPEED = 3\r\n".getBytes()));
        assertEquals(12, DataCheckWithCommand.Companion.checkPrinterDensity("DENSITY = 12 \n".getBytes()));
    }

    @Test
    public void startPrintTellsAllowedRefusedBusyAndPrinterErrorApart() {
        InstructionSetWiFi set = InstructionSetWiFi.getInstance();
        List<Integer> errors = new ArrayList<>();
        PrintCallback callback = (PrintCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{PrintCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onError") && args.length == 1) {
                        errors.add((Integer) args[0]);
                    }
                    return null;
                });

        Link allowed = new Link(command -> set.allowStartPrint());
        assertEquals(0, DataSendWiFi.printStartInstructionSend(allowed.out, allowed.in, callback));
        // The request carries the phone's IP byte after the head, and its check covers it.
        byte[] sent = allowed.written.get(0);
        assertEquals(set.getIpByte(), sent[2]);
        byte xor = 0;
        // The check is the XOR from the IP byte up to the last data byte. It sits third from the
        // end, ahead of the two tail bytes.
        for (int i = 2; i < sent.length - 3; i++) {
            xor ^= sent[i];
        }
        assertEquals(xor, sent[sent.length - 3]);

        Link refused = new Link(command -> set.refuseStartPrint());
        assertEquals(-2, DataSendWiFi.printStartInstructionSend(refused.out, refused.in, callback));
        Link busy = new Link(command -> set.getPrinterIsBusy());
        assertEquals(-4, DataSendWiFi.printStartInstructionSend(busy.out, busy.in, callback));

        // With this static flag set, a printer error in the reply is passed to onError. The flag
        // is not reset here.
        DataCheckWiFi.sAllowReportException = true;
        Link paperOut = new Link(command -> wifi(DataGenerator.generateAbnormalResponse(2)));
        assertEquals(-3, DataSendWiFi.printStartInstructionSend(paperOut.out, paperOut.in, callback));
        // Two refusals for the same cause give a single onError(int), 0x0200, while both calls
        // return -3.
        assertEquals(-3, DataSendWiFi.printStartInstructionSend(paperOut.out, paperOut.in, callback));
        assertEquals(Arrays.asList(0x0200), errors);
    }

    @Test
    public void infoReplyIsTakenOnlyWholeAndUnsupportedIsToldApart() {
        byte[] mac = {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};
        // A whole reply carrying the opcode from BLUETOOTH_ADDRESS_GETTER[2] and a 6-byte MAC.
        byte[] whole = DataGenerator.generateFrame(CommandConstants.BLUETOOTH_ADDRESS_GETTER[2], mac);
        Link link = new Link(command -> whole);
        byte[] reply = DataSendWiFi.getPrinterBluetoothAddress(link.out, link.in, CommandConstants.BLUETOOTH_ADDRESS_GETTER, 13, null, false);
        // The MAC comes back as upper-case hex pairs joined by colons.
        assertEquals("0A:0B:0C:0D:0E:0F", DataCheckWiFi.checkPrinterMacAddress(DataCheckWiFi.parseContainHeadData(reply, CommandConstants.BLUETOOTH_ADDRESS_GETTER)));
        // 13 is the info type asked for; the request written must be exactly the frame built for
        // it.
        assertArrayEquals(DataGenerator.generateGetPrinterInfoType(13), link.written.get(0));

        // One byte short, the reply is not taken as holding the address.
        Link cut = new Link(command -> Arrays.copyOf(whole, whole.length - 1));
        reply = DataSendWiFi.getPrinterBluetoothAddress(cut.out, cut.in, CommandConstants.BLUETOOTH_ADDRESS_GETTER, 13, null, false);
        assertFalse(DataCheckWiFi.isContainData(reply, CommandConstants.BLUETOOTH_ADDRESS_GETTER));

        // An unsupported reply under the Wi-Fi head must not be mistaken for a failed one.
        Link unsupported = new Link(command -> concat(new byte[]{0x57, 0x46}, CommandConstants.RESPONSE_UNSUPPORTED));
        reply = DataSendWiFi.getPrinterBluetoothAddress(unsupported.out, unsupported.in, CommandConstants.BLUETOOTH_ADDRESS_GETTER, 13, null, false);
        assertTrue(DataCheckWiFi.isContainData(reply, CommandConstants.RESPONSE_UNSUPPORTED));
        assertFalse(DataCheckWiFi.isContainData(reply, CommandConstants.RESPONSE_FAILED));
    }

    @Test
    public void historyRepliesAreGatheredAndTheirBatteryFrameIsRead() {
        // One record frame with 35 used metres and the RFID byte 0xAB, read back as "AB".
        byte[] record = wifi(DataGenerator.generateFrame((byte) 0x62, (byte) 1, (byte) 0, (byte) 35, (byte) 0xAB));
        byte[] battery = wifi(DataGenerator.generateFrame((byte) 0x4A, (byte) 80));
        byte[] pass = wifi(DataGenerator.generateFrame((byte) 0x63, (byte) 1));
        // The request's index byte sits after head, IP, opcode 52 and length.
        Link link = new Link(command -> command[5] == 1 ? concat(record, battery) : pass);
        // Starting below zero proves that the battery frame inside the history reply set it to 80.
        CommandConstants.heartStatus.electricity = -1;

        byte[] history = DataSendWiFi.printerPrintingHistorySend(link.out, link.in, null, true);
        assertEquals(80, CommandConstants.heartStatus.electricity);
        List<PrintingHistoryData> records = DataCheckWiFi.printingHistoryData(history, null);
        assertEquals(1, records.size());
        assertEquals(35, records.get(0).usedMetres);
        assertEquals("AB", records.get(0).rfidUuid);
    }
}
