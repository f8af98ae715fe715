// Stand-in for a vendor SDK we do not have (the SNBC label-printer SDK): only the constant this
// project uses. The print direction of a label; Normal prints it unturned.
package com.snbc.sdk.barcode.enumeration;

public enum PrinterDirection {
    Normal
}
