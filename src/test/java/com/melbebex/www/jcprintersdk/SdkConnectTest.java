/*
 * Drives JCPrinterSdk the way an app does, through SdkFixture's setup, against PrinterStandIn
 * peers over Wi-Fi and Bluetooth. Results arrive two ways: the value each call returns, and the
 * strings the fixture's link callback appends to heard, which expect and await poll while idling
 * the main looper. The tests cover the fonts copied at init, a search that picks up an announced
 * printer, connecting to the SDK's own and other makers' drivers by name, queries before and after
 * release, and the heartbeat noticing the printer leaving.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.jingchen.jcimagesdk.JcImageSdkApi;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's init, search and connect jobs, its queries and release, through JCPrinterSdk. */
@RunWith(RobolectricTestRunner.class)
public class SdkConnectTest extends SdkFixture {

    @Test
    public void initCopiesTheFontsAndImageProcessingUsesTheirFolder() {
        File fonts = new File(app.getExternalFilesDir(null), "font");
        assertTrue(new File(fonts, "language.json").isFile());
        assertTrue(new File(fonts, "ZT001.ttf").length() > 0);
        // A null application is refused, even though the init in setUp succeeded.
        assertFalse(sdk.connect(null));

        // With an empty path, /lib uses the copied font folder, which JcImageSdkApi then holds; a
        // folder that does not exist gives -1.
        assertEquals(0, sdk.sendCommand("/lib", ""));
        assertEquals(fonts.getPath(), JcImageSdkApi.fontFolder);
        assertEquals(-1, sdk.sendCommand("/lib", "/no/such/folder"));
    }

    @Test
    public void searchFindsTheAnnouncedPrinterAndWifiConnectsToIt() throws Exception {
        printer = new PrinterStandIn("LP4-01", 0x0305, 4);
        List<PrinterDevice> found = new CopyOnWriteArrayList<>();
        sdk.searchPrinters(new ScanCallback() {
            public void onScan(PrinterDevice device) { found.add(device); }
            public void onFinish() { heard.add("search done"); }
        });
        // The sleep lets the search get going before announce is called.
        Thread.sleep(500);
        printer.announce();
        expect("search done");
        assertEquals(1, found.size());
        assertEquals("LP4-01", found.get(0).getDeviceName());

        // The found device carries both address and port, so the search result alone is enough to
        // connect; the callback reports connect mode 1 here and 0 over Bluetooth.
        assertEquals(0, sdk.connectWifi(found.get(0).getDeviceAddress(), found.get(0).port));
        expect("connected 1");
        assertTrue(sdk.printer.printerDriver instanceof ConfigurablePrinter);
        // the printer's Wi-Fi is set up over Bluetooth only
        assertEquals(-3, sdk.configureDistributionNetwork("office", "secret"));
    }

    @Test
    public void wifiConnectToNobodyFails() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
        }
        // A failed connect still fires onDisConnect, and nothing else is heard.
        assertEquals(-1, sdk.connectWifi("127.0.0.1", port));
        assertEquals(List.of("disconnected"), heard);
    }

    @Test
    public void bluetoothConnectsANativePrinterOverSpp() throws Exception {
        assertEquals(0, bluetooth(new PrinterStandIn("LP4-01", 0x0305, 4)));
        expect("connected 0");
        assertTrue(sdk.printer.printerDriver instanceof ConfigurablePrinter);
        // Over Bluetooth the same driver accepts the network settings, and the printer receives
        // the SSID and password unchanged.
        assertEquals(0, sdk.configureDistributionNetwork("office", "secret"));
        assertEquals("office/secret", printer.ssid + "/" + printer.password);
    }

    @Test
    public void queriesAnswerFromTheConnectedPrinterAndReleaseEndsTheLink() throws Exception {
        // before any printer: not connected, the RFID map of a missing link
        assertEquals(-1, sdk.getPrinterCode());
        // With no link, the status map still answers, with -2 for RfidDefaultState.
        assertEquals(-2, sdk.getPrinterStatusMap().get("RfidDefaultState"));

        PrinterStandIn d11 = new PrinterStandIn("D11-0001", 0x0200, 0);
        d11.hardwareVersion = new byte[]{3, 0};
        d11.tag.usedLength = 20;
        assertEquals(0, bluetooth(d11));
        assertEquals(512, JCPrinter.printerType);
        assertEquals(384.0f, sdk.getPrinterValue(), 0);
        assertEquals(0, sdk.getPrinterCode());
        HashMap<?, ?> rfid = sdk.getPrinterStatusMap();
        assertEquals("2000000000015", rfid.get("RfidBarCode"));
        // The used length set on the tag before connecting comes back as RfidUsedPaperMetres.
        assertEquals(20, rfid.get("RfidUsedPaperMetres"));
        assertTrue(sdk.isPrinterReady());

        // release reports the disconnect and closes the connection, which stays in place so its
        // state can still be read.
        sdk.release();
        expect("disconnected");
        assertEquals(-1, sdk.getPrinterCode());
        assertFalse(sdk.printer.connection.isConnected());
    }

    @Test
    public void heartbeatPollsTheStatusUntilThePrinterGoesAway() throws Exception {
        assertEquals(0, wifi(new PrinterStandIn("LP4-01", 0x0305, 4)));
        // The battery changes only after the connect, so the status reaching 2 shows the heartbeat
        // keeps polling rather than reading once.
        printer.battery = 2;
        assertTrue(await(() -> CommandConstants.heartStatus.electricity == 2));
        // Closing the printer side is what the heartbeat must notice as a lost link.
        printer.close();
        expect("disconnected");
    }

    /** Connects to a device of this name at its own address; the SDK's result and the printer type it took. */
    private String connectNamed(String name, String mac) {
        // Each call uses its own address, so a name set on one shadow device does not carry over
        // to the next case.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName(name);
        ShadowBluetoothDevice.reset(); // a fresh RFCOMM socket (the shadow devices share one)
        int result = sdk.connectBluetooth(mac);
        // Result, type and driver class are joined into one string, for example "0 99
        // DzPrinterCore", so each case takes one assert.
        String got = result + " " + JCPrinter.printerType + " " + sdk.printer.printerDriver.getClass().getSimpleName();
        // Releasing here lets the next call start unconnected.
        sdk.release();
        return got;
    }

    @Test
    public void otherMakersFamiliesAreConnectedByNameAndRfBhsIsRefused() throws Exception {
        // The device name alone picks the driver: these three names lead to three driver classes
        // and type codes.
        assertEquals("0 53249 XinbeiyangPrinter", connectNamed("T2-0001", "00:11:22:33:44:01"));
        assertEquals("0 99 DzPrinterCore", connectNamed("B11-1234567890", "00:11:22:33:44:03"));
        assertEquals("0 52993 BluetoothPrinterAdapter", connectNamed("B3_1234", "00:11:22:33:44:05"));
        // Cleared so the last check sees only what the refused connect reports.
        heard.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:06")).setName("RF-BHS-0001");
        // An RF-BHS name is refused before any link is made: -1, no connection object and no
        // callback.
        assertEquals(-1, sdk.connectBluetooth("00:11:22:33:44:06"));
        assertNull(sdk.printer.connection);
        assertTrue(heard.isEmpty());
    }
}
