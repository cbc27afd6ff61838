package com.renronor.fingerprint;

/**
 * The kinds of USB interface UsbFingerprintDevice can drive.
 */
public final class DeviceMode {
    public static final int INITIAL = 0;
    public static final int MASS_STORAGE = 1;
    public static final int HID = 2;
}
