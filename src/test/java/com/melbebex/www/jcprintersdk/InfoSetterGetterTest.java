/*
 * Checks the SDK's info setters and getters against a PrinterStandIn over a loopback Wi-Fi link.
 * Each test passes the link's streams straight to a setter or getter, then compares the result
 * codes and what the printer holds afterwards. connect opens a fresh printer and link for each
 * test, and tearDown closes both. The firmware tests run upgrades through Upgrade.run, which waits
 * for the ending callback and for FirmwareUpdateManager to be idle again; some wrap the streams in
 * InPieces or answeredOnReturn to vary how replies arrive.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The info setters and getters against the printer stand-in over a loopback TCP link. */
@RunWith(RobolectricTestRunner.class)
public class InfoSetterGetterTest {

    private PrinterStandIn printer;
    private WifiConnection link;
    private InputStream in;
    private OutputStream out;

    @Before
    public void connect() throws Exception {
        printer = new PrinterStandIn("B21-01", 0x0305, 2);
        // serveTcp returns the port the PrinterStandIn listens on, and the WifiConnection then
        // connects to it.
        link = new WifiConnection("127.0.0.1", printer.serveTcp());
        assertTrue(link.connect());
        in = link.getInputStream();
        out = link.getOutputStream();
    }

    @After
    public void tearDown() {
        link.close();
        printer.close();
    }

    @Test
    public void settersApplyTheirRulesThenThePrintersAnswer() {
        PrinterInfoSetter setter = new VolumeLevelInfoSetter(1);
        assertEquals(0, setter.setLabelType(2, "", out, in, null));
        assertEquals(0, setter.setPrinterDensity("", 4, out, in, null));
        assertEquals(2, printer.setting(CommandConstants.SET_LABEL_TYPE));
        assertEquals(4, printer.setting(CommandConstants.SET_DENSITY));
        // the SDK's limits give -3 and send nothing; a value within them the printer refuses gives -2
        assertEquals(-3, setter.setLabelType(4, "", out, in, null));
        assertEquals(-3, setter.setPrinterDensity("", 6, out, in, null));
        assertEquals(-2, setter.setPrinterDensity("", -2, out, in, null));
        // Still 2 and 4: neither the -3 rejections nor the refused -2 changed the printer's
        // values.
        assertEquals(2, printer.setting(CommandConstants.SET_LABEL_TYPE));
        assertEquals(4, printer.setting(CommandConstants.SET_DENSITY));
        // subclasses: the label type unchecked, the volume sent, print mode 2 only
        assertEquals(-2, new LabelTypeSetter(1).setLabelType(9, "", out, in, null));
        assertEquals(0, setter.setVolumeLevel(5, out, in, null));
        assertEquals(5, printer.setting(CommandConstants.SET_DEVICE_VOLUME));
        // LabelInfoSetterV2 answers -3 itself both for a volume and for print mode 1.
        assertEquals(-3, new LabelInfoSetterV2(1).setVolumeLevel(5, out, in, null));
        assertEquals(-3, new LabelInfoSetterV2(1).setPrintMode(1, out, in, null));
        // a printer that does not answer
        assertEquals(-1, setter.setLabelType(3, "", new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]), null));
    }

    @Test
    public void wifiSetupIsSentOnlyWhereTheConfigAllowsIt() {
        FirmwarePrinterInfoSetter setter = new FirmwarePrinterInfoSetter();
        // With no config the setter gives -1; once a config is set, its styleSupport string
        // decides between -3 and sending.
        assertEquals(-1, setter.setBluetoothDistributionNetwork("home", "secret", out, in, null));
        setter.config = new ConfigBean();
        setter.config.styleSupport = "110";
        assertEquals(-3, setter.setBluetoothDistributionNetwork("home", "secret", out, in, null));
        setter.config.styleSupport = "111";
        assertEquals(0, setter.setBluetoothDistributionNetwork("home", "secret", out, in, null));
        // The printer holds exactly the SSID and password that were sent.
        assertEquals("home", printer.ssid);
        assertEquals("secret", printer.password);
        assertEquals(-1, setter.setBluetoothDistributionNetwork("", "secret", out, in, null));
        // LabelInfoSetter gives -3 for the same arguments that succeeded above.
        assertEquals(-3, new LabelInfoSetter(1).setBluetoothDistributionNetwork("home", "secret", out, in, null));
    }

    @Test
    public void getterReadsWhatThePrinterHolds() {
        printer.serialNumber = "JC2405000123";
        printer.hardwareVersion = new byte[]{2, 5};
        printer.softwareVersion = new byte[]{4, 1};
        printer.battery = 3;
        printer.tag.usedLength = 50;
        PrinterInfoGetter getter = new LabelPrinter(1);
        assertEquals("JC2405000123", getter.getPrinterSn(out, in, null));
        // A version is read as the major byte, then the minor byte as two digits: {2, 5} gives
        // "2.05" and {4, 1} gives "4.01".
        assertEquals("2.05", getter.getPrinterHardWareVersion(out, in, null));
        assertEquals("4.01", getter.getPrinterSoftWareVersion(out, in, null));
        assertEquals(3, getter.getPrinterElectricity(out, in, null));
        PrinterInfo info = getter.getPrinterInformation(out, in, null);
        assertEquals(0, info.getIsSupportGetPrinterInfo());
        assertEquals("4.01", info.getPrinterSoftwareVersion());
        assertTrue(info.isSupportRfid());
        // Both entries of the returned list show the used length of 50 set on printer.tag above.
        List<HashMap<String, Object>> rfid = getter.getPrinterRfidParameters(out, in, null, "2.05");
        assertEquals("123456789ABCDEF0", rfid.get(0).get("RfidUuid"));
        assertEquals("2000000000015", rfid.get(0).get("RfidBarCode"));
        assertEquals(200, rfid.get(0).get("RfidAllPaperMetres"));
        assertEquals(50, rfid.get(0).get("RfidUsedPaperMetres"));
        assertEquals(1, rfid.get(0).get("RfidDefaultState"));
        assertEquals(50, rfid.get(1).get("RfidUsedPaperMetres"));
        // no label in: the failure placeholders; no answer at all: "-1"
        printer.tag = null;
        assertEquals(-1, getter.getPrinterRfidParameter(out, in, null, "2.05").get("RfidAllPaperMetres"));
        assertEquals("-1", getter.getPrinterSn(new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]), null));
    }

    /** Records an upgrade's callbacks until it ends. */
    private static class Upgrade implements UpDateDeviceSoftWareCallback {
        final List<String> progress = new ArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        /**
         * MIN_VALUE marks that no ending callback has come yet; 0 is success, and any other value
         * is onUpdateAbnormal's code.
         */
        int result = Integer.MIN_VALUE;

        @Override
        public void onUpdateAbnormal(int code) {
            // Written on the upgrade's thread before countDown, so the latch makes the value
            // visible to the test thread once await returns.
            result = code;
            end.countDown();
        }

        @Override
        public void onUpgradeProgress(String percent) {
            progress.add(percent);
        }

        @Override
        public void onUpgradeSuccess() {
            result = 0;
            end.countDown();
        }

        /**
         * Runs an upgrade with the link held, as the caller holds it; returns its callbacks. The
         * second argument, 2.0, is the version that takes the CRC path where a setter reads it.
         */
        static Upgrade run(PrinterInfoSetter setter, String version, byte[] image, String crc, OutputStream out, InputStream in) throws InterruptedException {
            Upgrade upgrade = new Upgrade();
            // The isIdle checks below expect the upgrade to give the link back by its end,
            // whichever way it ends.
            FirmwareUpdateManager.getInstance().setEnabled(false);
            setter.setUpdateFirmwareRequest(version, "2.0", "1.02", image, crc, out, in, upgrade);
            // A missing ending callback fails the test here, after 20 s.
            assertTrue(upgrade.end.await(20, TimeUnit.SECONDS));
            // some exits call back first and free the link just after
            for (int i = 0; i < 100 && !FirmwareUpdateManager.getInstance().isIdle(); i++) {
                Thread.sleep(10);
            }
            assertTrue(FirmwareUpdateManager.getInstance().isIdle());
            return upgrade;
        }
    }

    @Test
    public void firmwareUpdateRunsToSuccessAndGivesTheLinkBackOnEveryEnd() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // i * 7, cast to a byte, gives a varied image rather than an all-zero one to take the
            // CRC of.
            image[i] = (byte) (i * 7);
        }
        String crc = DataGenerator.generateCyclicRedundancyCheckValue(image);
        PrinterInfoSetter setter = new LabelTypeSetter(1);
        Upgrade done = Upgrade.run(setter, "4.02", image, crc, out, in);
        assertEquals(0, done.result);
        // The 1000-byte image reports its progress in five steps of 20 percent.
        assertEquals(List.of("20", "40", "60", "80", "100"), done.progress);
        // The version string sent with the image, "4.02", is what the printer now reports.
        assertEquals("4.02", new PrinterInfoGetterImpl().getPrinterSoftWareVersion(out, in, null));
        // the printer refuses a version it has; an image that does not match its CRC is not sent
        assertEquals(5, Upgrade.run(setter, "4.02", image, crc, out, in).result);
        assertEquals(4, Upgrade.run(setter, "4.03", image, "0BADC0DE", out, in).result);
        // The bad-CRC run left the version at 4.02, held as the bytes {4, 2}.
        assertArrayEquals(new byte[]{4, 2}, printer.softwareVersion);
    }

    /** Replies as a slow link hands them out: 4 bytes more each time available() is asked. */
    private static class InPieces extends FilterInputStream {
        private int ready;

        InPieces(InputStream in) {
            super(in);
        }

        @Override
        public int available() throws IOException {
            // Each call releases 4 more bytes, capped at what has really arrived. With 10 bytes
            // waiting: available() gives 4 and a read takes them; then min(4, 6) gives 4 again;
            // then min(4, 2) gives 2.
            return ready = Math.min(ready + 4, super.available());
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Reading at most ready bytes, but at least 1, means a reader that never calls
            // available() still gets data, one byte at a time.
            int n = super.read(b, off, Math.min(len, Math.max(ready, 1)));
            // The max keeps ready at 0 when a one-byte read happens with nothing released.
            ready = Math.max(0, ready - n);
            return n;
        }
    }

    /** A link on which a write returns once the printer has answered it (0.1 s later). */
    private static OutputStream answeredOnReturn(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                // Flushing and then waiting 0.1 s puts the printer's whole reply in the input
                // before write returns, so the setter's first look finds a complete answer.
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    @Test
    public void everyFirmwareSetterTakesAQuickAnswerAndRepliesInPieces() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 3);
        }
        String crc = DataGenerator.generateCyclicRedundancyCheckValue(image);
        PrinterInfoSetter[] setters = {new LabelTypeSetter(1), new FirmwarePrinterInfoSetter(), new PrinterFirmwareSetter(),
                new DefaultPrinterInfoSetter(1), new D11PrinterInfoSetter(1), new D101PrinterSetter(1)};
        List<Integer> results = new ArrayList<>();
        for (int i = 0; i < setters.length; i++) {
            // Versions "4.0" to "4.11", two per setter, all differ, so the printer never refuses
            // one it already has; the first run of each pair writes through answeredOnReturn, the
            // second reads through InPieces.
            results.add(Upgrade.run(setters[i], "4." + (2 * i), image, crc, answeredOnReturn(out), in).result);
            results.add(Upgrade.run(setters[i], "4." + (2 * i + 1), image, crc, out, new InPieces(in)).result);
        }
        assertEquals(Collections.nCopies(2 * setters.length, 0), results);
        // The last run sent "4.11", held as {4, 11}.
        assertArrayEquals(new byte[]{4, 11}, printer.softwareVersion);
    }
}
