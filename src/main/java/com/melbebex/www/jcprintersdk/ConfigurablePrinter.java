package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for any printer of protocol 4 and up, whatever its type: the printer's own config block
 * drives it. ProtocolAdapterN's components (its task is the V4 task PageSendTask), with
 * the config-driven setter FirmwarePrinterInfoSetter; setConfig hands the config to the task and
 * to every setter made after it.
 */
public class ConfigurablePrinter extends ProtocolAdapterN {
    public ConfigBean config;

    public ConfigurablePrinter(int version) {
        super(version);
    }

    public void setConfig(ConfigBean config) {
        // The config is stored first, so every setter made from now on gets it. The cast throws
        // ClassCastException if the print task is not a ProtocolV4PrinterTask.
        this.config = config;
        ((ProtocolV4PrinterTask) getPrintTask()).applyConfig(config);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        FirmwarePrinterInfoSetter setter = new FirmwarePrinterInfoSetter();
        // The setter takes the config as it is now: null before any setConfig, and a later
        // setConfig does not reach it.
        setter.setConfig(config);
        return setter;
    }
}
