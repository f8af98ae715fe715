// Stand-in for a vendor SDK we do not have (the SNBC label-printer SDK): only what this project
// uses of it. Thrown when a printer does not support barcode printing.
package com.snbc.sdk.exception;

public class BarFunctionNoSupportException extends Exception {
    public BarFunctionNoSupportException(String message) {
        super(message);
    }
}
