package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.IOException;

/**
 * Driver of the SNBC (新北洋) printers, T2 and BTP series (type 53249): a byte link to the printer
 * (client), the label commands sent over it, and SnbcPrintTask printing pages through both. It
 * reports the link to its callback (onConnectSuccess once connected, onDisConnect on disconnect).
 * There is no info getter or setter.
 */
public class XinbeiyangPrinter extends BasePrinterFactory {
    /**
     * The link to the printer.
     */
    public final PrinterLink client = new PrinterLink();
    public final PrinterController controller = new PrinterController(client);
    private final Callback callback;

    public XinbeiyangPrinter(Application application, Callback callback) {
        this.callback = callback;
    }

    public boolean connect(String address) {
        // A failed open returns false without calling the callback.
        if (!client.open(address)) {
            return false;
        }
        if (callback != null) {
            // 0: connected over Bluetooth
            callback.onConnectSuccess(address, 0);
        }
        return true;
    }

    public void disconnect() {
        // Read before close, so onDisConnect goes out only when a link was actually up.
        boolean wasConnected = client.isConnected();
        try {
            // A close error is dropped; the callback still runs if the link had been up.
            client.close();
        } catch (IOException ignored) {
        }
        if (wasConnected && callback != null) {
            callback.onDisConnect();
        }
    }

    /**
     * Print mode 1 (direct thermal) or 2 (thermal transfer, with ribbon).
     *
     * @return false for another mode or when the printer cannot be reached
     */
    public boolean setPrintMode(int printMode) {
        try {
            // A failure to reach the printer reads as false, the same as an unsupported mode.
            return controller.getLabelConfig().setPrintMethod(printMode);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public PrintTask createPrintTask() {
        return new SnbcPrintTask(controller, client);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // There is no info getter, so callers must handle null here and from createInfoSetter.
        return null;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }
}
