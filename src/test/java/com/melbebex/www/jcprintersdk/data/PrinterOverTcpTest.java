package com.melbebex.www.jcprintersdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.CommandConstants;
import com.melbebex.www.jcprintersdk.HeartbeatThread;
import com.melbebex.www.jcprintersdk.WifiConnection;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** DataSend and DataSendWiFi against the printer stand-in over a loopback TCP link. */
@RunWith(RobolectricTestRunner.class)
public class PrinterOverTcpTest {

    /**
     * Set by connect and closed by tearDown, once per connect.
     */
    private PrinterStandIn printer;
    private WifiConnection link;
    private InputStream in;
    private OutputStream out;

    private void connect(PrinterStandIn standIn) throws Exception {
        printer = standIn;
        link = new WifiConnection("127.0.0.1", printer.serveTcp());
        assertTrue(link.connect());
        in = link.getInputStream();
        out = link.getOutputStream();
    }

    @After
    public void tearDown() {
        // The first test calls this itself before reconnecting, so here it closes the second link
        // and printer.
        link.close();
        printer.close();
    }

    @Test
    public void handshakeTypeStatusHeartbeatAndSettingsGiveWhatThePrinterIs() throws Exception {
        // Type 0x0305 and protocol 4, as the asserts below read them back.
        connect(new PrinterStandIn("LP4-01", 0x0305, 4));
        // the heartbeat on a link of its own reads the printer's battery and cover
        printer.battery = 3;
        printer.cover = 1;
        // A fresh HeartStatus keeps values left by earlier tests from passing the checks below.
        CommandConstants.heartStatus = new HeartStatus();
        WifiConnection beatLink = new WifiConnection("127.0.0.1", printer.serveTcp());
        assertTrue(beatLink.connect());
        // Its own link keeps heartbeat frames out of the replies read on in.
        HeartbeatThread heartbeat = new HeartbeatThread(beatLink, null, CommandConstants.HEARTBEAT_COMMAND_V3, 0x0305, 1, 4);
        heartbeat.setRunning(true);
        heartbeat.start();
        assertTrue(DataCheck.isContainData(DataSend.getConnectData(out, in), CommandConstants.CONNECT_ACK_V2));
        byte[] type = DataSend.printerTypeGetterInstructionSend(out, in, CommandConstants.PRINTER_TYPE_COMMAND, 8, null, false);
        assertEquals(0x0305, DataCheck.checkPrinterType(DataCheck.parseContainHeadData(type, CommandConstants.PRINTER_TYPE_COMMAND)));
        byte[] status = DataSend.getPrinterStatusData(out, in);
        int index = DataResloveUtil.getByteIndexOf(status, CommandConstants.PRINTER_STATUS_HEAD);
        assertEquals(4, ByteResolveUtil.resloveProtocolVersion(status, index));
        assertEquals(printer.cacheRows, ByteResolveUtil.resloveSingleColorMaxCacheSize(status, index));
        byte[] config = DataSend.getPrinterConfigData(out, in);
        assertEquals("LP4-01", ByteResolveUtil.reslovePrinterConfig(config, DataResloveUtil.getByteIndexOf(config, CommandConstants.PRINTER_CONFIG_HEAD)).printerModel);
        // Waits up to 300 x 10 ms = 3 s for the heartbeat to fill in the battery.
        for (int i = 0; i < 300 && CommandConstants.heartStatus.electricity < 0; i++) {
            Thread.sleep(10);
        }
        heartbeat.setRunning(false);
        beatLink.close();
        assertEquals(3, CommandConstants.heartStatus.electricity);
        assertEquals(1, CommandConstants.heartStatus.coverStatus);

        // a setting is kept; one out of the printer's range is refused and changes nothing
        assertEquals(0, DataSend.printerDensitySetterInstructionSend(4, out, in, null, false));
        assertEquals(-2, DataSend.printerDensitySetterInstructionSend(9, out, in, null, false));
        // Reading back 4 shows the refused 9 left the density unchanged.
        assertEquals(4, DataSend.printerDensityGetterInstructionSend(out, in, CommandConstants.DENSITY_GETTER, 8, null, false));
        // the same printer in Wi-Fi frames
        assertTrue(DataSendWiFi.printerLabelSetterInstructionSend(2, out, in, null, false));
        assertEquals(2, DataCheckWiFi.checkPrinterInfo(2, DataSendWiFi.printerLabelGetterInstructionSend(out, in,
                InstructionSetWiFi.getInstance().getPrinterLabelTypeSuccessHead(), 8, null, false)));

        // a busy printer, and a protocol-1 one
        printer.busy = true;
        // A busy printer refuses the connect with -2.
        assertEquals(-2, DataSend.printerConnectInstructionSend(out, in, null, false));
        tearDown();
        connect(new PrinterStandIn("LP1-01", 512, 1));
        // A protocol-1 printer answers with the V1 acknowledgement.
        assertTrue(DataCheck.isContainData(DataSend.getConnectData(out, in), CommandConstants.CONNECT_ACK_V1));
    }

    /** One page of 40 rows (10 blank, 30 inked) sent the protocol-3 way; the data check before and after the rows. */
    private void sendPage(int copies) throws Exception {
        assertEquals(0, DataSend.printPageStartInstructionSend(out, in, null));
        // 40 rows of 384 dots, with copies of this page printed by the printer.
        assertEquals(0, DataSend.sendPageSize(40, 384, copies, out, in, null));
        out.write(DataGenerator.generateFrame(CommandConstants.ROW_BLANK, (byte) 0, (byte) 0, (byte) 10));
        // The check gives 3 after the blank rows and 1 once all 40 rows are in.
        assertEquals(3, DataCheck.printCheckDataDataResend(out, in, 40, false));
        out.write(DataGenerator.generateFrame(CommandConstants.ROW_RLE, (byte) 0, (byte) 10, (byte) 2, (byte) 0, (byte) 0, (byte) 30, (byte) 60, (byte) 61));
        assertEquals(1, DataCheck.printCheckDataDataResend(out, in, 40, false));
        assertEquals(0, DataCheck.checkEndPage(15, out, in, null));
    }

    /** The labels printed in the page status, or its error code (negated). */
    private int pageStatus() {
        byte[] reply = DataSend.printWaitPageNumber(out, in);
        int at = DataResloveUtil.getByteIndexOf(reply, CommandConstants.PAGE_STATUS_HEADER);
        // A non-zero byte at +10 is an error, returned negated. Otherwise the count is big-endian,
        // e.g. 0x01 0x2C gives 300; only the low byte is masked.
        return reply[at + 10] != 0 ? -reply[at + 10] : (reply[at + 4] << 8) + (reply[at + 5] & 0xFF);
    }

    @Test
    public void pagesAreCountedFromWhatArrivedAndAnErrorStopsTheJob() throws Exception {
        connect(new PrinterStandIn("LP3-01", 0x0307, 3));
        assertEquals(0, DataSend.printStartInstructionSendV3(out, in, 4));
        sendPage(2);
        sendPage(1);
        // 2 copies of the first page plus 1 of the second.
        assertEquals(3, pageStatus());
        List<PrinterStandIn.Page> pages = printer.printed();
        // The printer keeps one entry per page, with its copies, not one per label.
        assertEquals(2, pages.size());
        assertEquals(40, pages.get(0).rows);
        assertEquals(30, pages.get(0).inkedRows);
        assertEquals(2, pages.get(0).copies);

        // the cover opens after the fourth label: the status and the next page start report it
        printer.failAfter(4, 1);
        sendPage(1);
        assertEquals(-1, pageStatus());
        // After the error, the next page start is refused with -3, while ending the job still
        // succeeds.
        assertEquals(-3, DataSend.printPageStartInstructionSend(out, in, null));
        assertEquals(0, DataCheck.checkEndJob(15, out, in, null));
        List<PrintingHistoryData> history = DataCheck.printingHistoryData(DataSend.printerPrintingHistorySend(out, in, null, false), null, false);
        assertEquals(1, history.size());
        // 4 labels (3 plus 1 from the third page) of 40 rows is 160 rows, and 160 / 8 = 20.
        assertEquals(4 * 40 / 8, history.get(0).usedMetres);
    }
}
