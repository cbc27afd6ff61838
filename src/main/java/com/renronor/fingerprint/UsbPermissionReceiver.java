/*
 * Forwards only a granted permission answer to UsbFingerprintDevice.sendStatus.
 */
package com.renronor.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Receives the answer to UsbFingerprintDevice's permission request and, once it is granted, tells
 * the app's Handler so that it calls LIVESCAN_Init again.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    private final UsbFingerprintDevice device;

    public UsbPermissionReceiver(UsbFingerprintDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A denial or a missing extra reads as false and sends nothing; the intent's action and
        // device are not checked here.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            device.sendStatus(ID_FprCap.LIVESCAN_PERMISSION);
        }
    }
}
