/*
 * Maps the two USB plug broadcasts onto status codes for UsbFingerprintDevice.sendStatus, and
 * drops any other action.
 */
package com.renronor.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Tells the app's Handler when a USB device is attached (LIVESCAN_IN) or detached (LIVESCAN_OUT).
 */
public final class UsbAttachReceiver extends BroadcastReceiver {
    private final UsbFingerprintDevice device;

    public UsbAttachReceiver(UsbFingerprintDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No vendor or product is checked, so plugging in any USB device reports IN or OUT.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            device.sendStatus(ID_FprCap.LIVESCAN_IN);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            device.sendStatus(ID_FprCap.LIVESCAN_OUT);
        }
    }
}
