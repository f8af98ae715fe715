/*
 * Empty marker interface: it declares no methods or constants.
 */
package com.melbebex.www.jcprintersdk;

public interface PrinterFeatureMarker {
}
