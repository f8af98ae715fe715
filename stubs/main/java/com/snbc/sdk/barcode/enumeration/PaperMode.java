// Stand-in for a vendor SDK we do not have (the SNBC label-printer SDK): only the constants this
// project uses. How the printer finds the label: by the gap between labels, by a black mark, or not
// at all (continuous paper).
package com.snbc.sdk.barcode.enumeration;

public enum PaperMode {
    WebSensing,
    MarkSensing,
    Continue
}
