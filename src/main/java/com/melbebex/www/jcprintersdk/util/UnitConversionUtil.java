package com.melbebex.www.jcprintersdk.util;

/**
 * Conversions between print dots and millimetres.
 */
public class UnitConversionUtil {

    /**
     * Dots to millimetres at the given head resolution.
     */
    public static double pix2mm(int pix, double dotsPerMm) {
        // This is double division: 96 dots at 8 dots per mm is 12.0 mm. A zero resolution gives
        // infinity, not an exception.
        return pix / dotsPerMm;
    }
}
