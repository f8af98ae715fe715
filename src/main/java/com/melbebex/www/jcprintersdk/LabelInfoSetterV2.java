/*
 * Adds nothing to LabelInfoSetter and only passes printerType up to it.
 */
package com.melbebex.www.jcprintersdk;

/**
 * @description 打印机信息设置类
 */

public class LabelInfoSetterV2 extends LabelInfoSetter {

    public LabelInfoSetterV2(int printerType) {
        super(printerType);
    }
}
