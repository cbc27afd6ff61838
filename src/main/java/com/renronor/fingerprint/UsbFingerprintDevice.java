/*
 * Finds a USB fingerprint reader by vendor and product ID, opens it, and exchanges commands with
 * it using bulk-only transport framing: a command wrapper goes out, an optional data phase
 * follows, and a status wrapper is read back. The constructor registers a receiver for attach and
 * detach broadcasts. connect() registers the permission receiver when needed, then either requests
 * permission or claims a matching interface and records its bulk endpoints. readData() and
 * writeData() use the connection and endpoints that connect() sets, so they need connect() to have
 * returned 0 first. disconnect() unregisters the receivers and releases the interface.
 */
package com.renronor.fingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

public final class UsbFingerprintDevice {
    private boolean attachReceiverRegistered;
    private BroadcastReceiver attachReceiver;
    private UsbInterface usbInterface;
    private BroadcastReceiver permissionReceiver;
    private Context context;
    /**
     * Tag written into each command wrapper. readStatus increments it, so successive commands
     * carry 9934941, 9934942 and so on.
     */
    private int tag;
    private boolean permissionReceiverRegistered;
    private UsbDeviceConnection connection;
    private UsbManager usbManager;
    private UsbEndpoint outEndpoint;// OUT Bulk Endpoint
    private UsbEndpoint inEndpoint;// IN Bulk Endpoint
    /**
     * Target for sendStatus messages. When it is null, statuses are silently dropped.
     */
    private Handler handler;
    
    public UsbFingerprintDevice(Context context, Handler handler) {
        this.attachReceiverRegistered = false;
        this.permissionReceiverRegistered = false;
        this.tag = 9934941;
        this.permissionReceiver = new UsbPermissionReceiver(this);
        this.attachReceiver = new UsbAttachReceiver(this);
        this.context = context;
        this.handler = handler;
        // The flag was cleared just above, so this block always runs in the constructor. The same
        // receiver is registered once for each filter.
        if (!this.attachReceiverRegistered) {
            final IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            final IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            this.context.registerReceiver(this.attachReceiver, attachFilter);
            this.context.registerReceiver(this.attachReceiver, detachFilter);
            this.attachReceiverRegistered = true;
        }
    }
    
    public final void sendStatus(final int status) {
        if (this.handler == null) {
            return;
        }
        final Message message = this.handler.obtainMessage();
        // The status travels in arg1, so the handler must read arg1 for messages with this what
        // value.
        message.what = ID_FprCap.LIVESCAN_MSG;
        message.arg1 = status;
        this.handler.sendMessage(message);
    }
    
    /**
     * Returns 0 when connected, -1 with no USB service, -2 when no device is present or none
     * matches, -3 when opening or claiming fails, and -4 after a permission request.
     */
    public final int connect() {
        this.usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        if (this.usbManager == null) {
            return -1;
        }
        final HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0) {
            return -2;
        }
        final Iterator<UsbDevice> iterator = deviceList.values().iterator();
        // Uses the same action string as the filter below, so the permission result broadcast
        // reaches permissionReceiver.
        final PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        while (iterator.hasNext()) {
            final UsbDevice usbDevice = iterator.next();
            if (usbDevice.getVendorId() == 8457 && usbDevice.getProductId() == 30264) {
                if (!this.permissionReceiverRegistered) {
                    final IntentFilter intentFilter = new IntentFilter("com.android.example.USB_PERMISSION");
                    this.context.registerReceiver(this.permissionReceiver, intentFilter);
                    this.permissionReceiverRegistered = true;
                }
                if (this.usbManager.hasPermission(usbDevice)) {
                    this.usbInterface = findInterface(usbDevice);
                    if (this.usbInterface == null) {
                        // A matching device without a usable interface is skipped, so a later
                        // device in the list can still be tried.
                        continue;
                    }
                    if (this.connect(usbDevice, this.usbInterface)) {
                        this.findEndpoints(this.usbInterface);
                        return 0;
                    }
                    return -3;
                }
                else {
                    // Permission is granted asynchronously. The caller should call connect() again
                    // once the user has answered.
                    this.usbManager.requestPermission(usbDevice, permissionIntent);
                    return -4;
                }
            }
        }
        // Reached when no device matched, or when every matching device lacked a usable interface.
        return -2;
    }
    
    public final void disconnect() {
        if (this.attachReceiverRegistered) {
            this.attachReceiverRegistered = false;
            this.context.unregisterReceiver(this.attachReceiver);
        }
        if (this.permissionReceiverRegistered) {
            this.context.unregisterReceiver(this.permissionReceiver);
            this.permissionReceiverRegistered = false;
        }
        if (this.connection != null) {
            // The interface is released before the connection is closed, because releaseInterface
            // needs the connection to still be open.
            this.connection.releaseInterface(this.usbInterface);
            this.usbInterface = null;
            this.connection.close();
            this.connection = null;
        }
    }
    
    /**
     * Claims the interface with force set to true. If the claim fails, the newly opened connection
     * is closed and this.connection is left unchanged.
     */
    private boolean connect(final UsbDevice usbDevice, final UsbInterface usbInterface) {
        if (usbDevice == null) {
            return false;
        }
        if (usbInterface == null) {
            return false;
        }
        final UsbDeviceConnection openedConnection = this.usbManager.openDevice(usbDevice);
        if (openedConnection == null) {
            return false;
        }
        if (openedConnection.claimInterface(usbInterface, true)) {
            this.connection = openedConnection;
            return true;
        }
        openedConnection.close();
        return false;
    }
    
    /**
     * Keeps the last endpoint seen in each direction. The fields are assigned only when both
     * directions were found; otherwise their earlier values remain.
     */
    private void findEndpoints(final UsbInterface usbInterface) {
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            }
            else {
                inEndpoint = endpoint;
            }
        }
        if (outEndpoint == null) {
            return;
        }
        if (inEndpoint == null) {
            return;
        }
        this.outEndpoint = outEndpoint;
        this.inEndpoint = inEndpoint;
    }
    
    /**
     * Returns the first interface, in index order, that matches either class/subclass/protocol
     * combination. Returns null when none matches.
     */
    private static UsbInterface findInterface(final UsbDevice usbDevice) {
        for (int interfaceCount = usbDevice.getInterfaceCount(), i = 0; i < interfaceCount; ++i) {
            final UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE && usbInterface.getInterfaceSubclass() == 6 && usbInterface.getInterfaceProtocol() == 80) {
                return usbInterface;
            }
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && usbInterface.getInterfaceSubclass() == 0 && usbInterface.getInterfaceProtocol() == 0) {
                return usbInterface;
            }
        }
        return null;
    }
    
    // Sends a 31-byte bulk-only transport Command Block Wrapper ("USBC" signature).
    private int sendCommandBlock(final byte flags, final int dataLength, final byte[] commandBlock) {
        // Multi-byte fields are little-endian. For example, a dataLength of 1000 (0x3E8) is stored
        // as bytes E8 03 00 00 at offsets 8 to 11. Byte 13 selects LUN 0. commandBlock must hold
        // at least 10 bytes, or arraycopy throws.
        final byte[] cbw = new byte[31];
        cbw[0] = 85;
        cbw[1] = 83;
        cbw[2] = 66;
        cbw[3] = 67;
        cbw[4] = (byte)this.tag;
        cbw[5] = (byte)(this.tag >> 8);
        cbw[6] = (byte)(this.tag >> 16);
        cbw[7] = (byte)(this.tag >> 24);
        cbw[8] = (byte)dataLength;
        cbw[9] = (byte)(dataLength >> 8);
        cbw[10] = (byte)(dataLength >> 16);
        cbw[11] = (byte)(dataLength >> 24);
        cbw[12] = flags;
        cbw[13] = 0;
        cbw[14] = 16;
        System.arraycopy(commandBlock, 0, cbw, 15, 10);
        // Succeeds only when all 31 bytes are sent within 2000 ms.
        return (this.connection.bulkTransfer(this.outEndpoint, cbw, 31, 2000) == 31) ? 0 : -5;
    }
    
    // Reads the 13-byte Command Status Wrapper and advances the tag.
    private int readStatus() {
        // Only the length of the status is checked; its contents are discarded.
        final int transferred = this.connection.bulkTransfer(this.inEndpoint, new byte[13], 13, 1000);
        // The tag advances even when the read fails, so the next command always uses a new tag.
        ++this.tag;
        return (transferred == 13) ? 0 : -6;
    }
    
    /**
     * Sends a command that has an inbound data phase and fills buffer with length bytes. Returns 0
     * on success, -5 if the command wrapper fails, and -6 if data or status is incomplete.
     */
    public final int readData(final byte[] commandBlock, final byte[] buffer, int length) {
        int retries = 0;
        int offset = 0;
        final byte[] chunk = new byte[length];
        // Flag 0x80 marks the data phase as device-to-host.
        final int result = this.sendCommandBlock((byte)0x80, length, commandBlock);
        if (result != 0) {
            return result;
        }
        // Each pass asks for the remaining byte count and appends what arrives at offset. For
        // example, with length 1000, a first transfer of 512 bytes leaves 488 bytes for the next
        // request. After three consecutive negative results, the loop stops.
        while (retries < 3) {
            final int transferred = this.connection.bulkTransfer(this.inEndpoint, chunk, length, 2000);
            if (transferred < 0) {
                ++retries;
            }
            else {
                System.arraycopy(chunk, 0, buffer, offset, transferred);
                offset += transferred;
                length -= transferred;
                // Any successful transfer resets the retry count, so only consecutive failures
                // count toward the limit of three.
                retries = 0;
            }
            if (length == 0) {
                break;
            }
        }
        if (length == 0 && retries < 3) {
            return this.readStatus();
        }
        // Even on failure, the status wrapper is still read so the tag advances. The result is -6
        // regardless of that read.
        this.readStatus();
        return -6;
    }
    
    /**
     * Sends a command with an outbound data phase (flags 0) and then the length bytes of data.
     * Returns -5 on a short write; otherwise returns readStatus's result.
     */
    public final int writeData(final byte[] commandBlock, final byte[] data, final int length) {
        final int result = this.sendCommandBlock((byte)0, length, commandBlock);
        if (result != 0) {
            return result;
        }
        return (this.connection.bulkTransfer(this.outEndpoint, data, length, 2000) != length) ? -5 : this.readStatus();
    }
}
