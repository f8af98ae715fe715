package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * @description 默认通信协议
 */
public class ProtocolAdapterN extends BasePrinterFactory {

    /**
     * The printerType is stored so that createInfoSetter can pass it to each new setter.
     */
    public ProtocolAdapterN(int printerType) {
        super();
        this.printerType = printerType;
    }

    @Override
    public PrintTask createPrintTask() {
        // The print task is a shared singleton (the protocol-V4 task whose page size carries the
        // page's copies), while the getter and setter are created fresh on every call.
        return PageSendTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new DefaultPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new DefaultPrinterInfoSetter(printerType);
    }
}
