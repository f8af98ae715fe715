// Stand-in for a vendor SDK we do not have (the zp Bluetooth label-printer SDK): only the member
// this project calls through the interface.
package zpSDK.zpSDK;

public interface PrinterInterface {
    /** Sets the print darkness, 1 (lightest) to 5. */
    void settingblackness(int level);
}
