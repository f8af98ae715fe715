/*
 * Singleton layout for a 384-dot print head at 8 dots per mm; it reports the bounds used to place
 * a label within that width.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Dot384PrintLayout extends ProtocolV3PrinterTask {
    public static Dot384PrintLayout instance;

    public static Dot384PrintLayout getInstance() {
        if (null == instance) {
            synchronized (Dot384PrintLayout.class) {
                if (instance == null) {
                    instance = new Dot384PrintLayout();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getPrintBounds(int labelType, int rotate, double width, double height) {
        int topMargin = 0;
        int bottomMargin = 0;
        // Cutting is from both sides, so a positive trimming value becomes both the top and the
        // bottom margin; zero or less leaves both at 0.
        int trimming = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (trimming > 0) {
            topMargin = trimming;
            bottomMargin = trimming;
        }
        int left = mm2Pix(getMarginMm(labelType));
        // Returned as {0, top, left, bottom}, where left is 1 mm converted by mm2Pix for label
        // type 2 and 0 for any other type.
        return new int[]{0, topMargin, left, bottomMargin};
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    public double getMarginMm(int labelType) {
        switch (labelType) {
            case 2:
                return 1;
        }
        return 0;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }
}
