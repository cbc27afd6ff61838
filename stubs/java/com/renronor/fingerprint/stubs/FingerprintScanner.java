/*
 * As a Robolectric shadow it replaces UsbDeviceConnection's hardware transfers with an in-memory
 * reply queue filled from the static image, finger and version fields.
 */
package com.renronor.fingerprint.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Stand-in for the USB fingerprint scanner (vendor 8457, product 30264), which is a device and is
 * not rebuilt. It is a Robolectric shadow of UsbDeviceConnection, named in robolectric.properties,
 * that answers the bulk-only transport UsbFingerprintDevice speaks with the frames DeviceProtocol
 * reads: the link check (0x87), and after a frame written with 0x86, the reply read with 0x85 to
 * finger detect (0x30), version (0x43) or image (0x3F, in two halves).
 */
@Implements(UsbDeviceConnection.class)
public class FingerprintScanner {
    private static final int HALF = 256 * 180;

    /** What lies on the sensor: 256 * 360 bytes, rows top-down. */
    public static byte[] image = new byte[256 * 360];
    /** Whether a finger lies on the sensor. */
    public static boolean finger = true;
    /** The firmware's version text. */
    public static String version = "FPR-STUB 1.0";

    private static UsbDevice device;

    private final Deque<byte[]> in = new ArrayDeque<>();
    private byte[] command;
    private int frameCommand;
    private int imageHalf;

    /** Builds the scanner, plugs it in with the given permission and broadcasts the attach. */
    public static UsbDevice attach(Context context, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "fingerprint", 8, 6, 80);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8457, 30264, 0, 0, 0, "renronor",
                "fingerprint scanner", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        usbManager(context).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs the scanner and broadcasts the detach. */
    public static void detach(Context context) {
        usbManager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user allows the access: the permission is given and its broadcast sent. */
    public static void grant(Context context) {
        usbManager(context).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    private static ShadowUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /**
     * Always true here, whereas the real UsbDeviceConnection.claimInterface returns false when the
     * interface cannot be claimed.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    /**
     * Always true here, unlike the real releaseInterface, which returns false on failure.
     */
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * The timeout is ignored: an IN transfer with nothing queued returns -1 at once, where the
     * real bulkTransfer waits up to the timeout for data. An OUT transfer reports its full length
     * as sent, and no bytes reach any hardware.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] next = in.poll();
            if (next == null) return -1;
            int n = Math.min(length, next.length);
            System.arraycopy(next, 0, buffer, 0, n);
            if (n < next.length) in.push(Arrays.copyOfRange(next, n, next.length));
            return n;
        }
        if (command == null) {
            // a command wrapper: "USBC", tag, data length, flags, then the command block at 15
            if (length != 31 || buffer[0] != 'U' || buffer[1] != 'S' || buffer[2] != 'B' || buffer[3] != 'C') return -1;
            command = Arrays.copyOf(buffer, 31);
            if ((buffer[12] & 0x80) != 0) {
                in.add(reply(buffer[15] & 0xFF, littleEndian(buffer, 8)));
                status();
            }
        } else {
            // the data phase of a host-to-device command: a frame whose command byte is at 9
            if ((command[15] & 0xFF) == 0x86 && length > 9) {
                frameCommand = buffer[9] & 0xFF;
                imageHalf = 0;
            }
            status();
        }
        return length;
    }

    private void status() {
        byte[] csw = new byte[13];
        csw[0] = 'U';
        csw[1] = 'S';
        csw[2] = 'B';
        csw[3] = 'S';
        System.arraycopy(command, 4, csw, 4, 4);
        in.add(csw);
        command = null;
    }

    private byte[] reply(int commandByte, int length) {
        byte[] data = new byte[length];
        if (commandByte == 0x87) {
            data[0] = 0x55;
        } else if (commandByte == 0x85 && frameCommand == 0x3F) {
            System.arraycopy(image, HALF * imageHalf++, data, 0, Math.min(length, HALF));
        } else if (commandByte == 0x85 && frameCommand == 0x30) {
            frame(data, new byte[] {(byte) (finger ? 0x00 : 0x02)});
        } else if (commandByte == 0x85 && frameCommand == 0x43) {
            byte[] text = version.getBytes();
            byte[] payload = new byte[text.length + 1];
            System.arraycopy(text, 0, payload, 1, text.length);
            frame(data, payload);
        }
        return data;
    }

    // a reply frame: EF 01 FF FF FF FF, packet id 07, big-endian length of payload and checksum,
    // the payload, then the big-endian sum of bytes 6 up to the checksum
    private static void frame(byte[] data, byte[] payload) {
        byte[] head = {(byte) 0xEF, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07,
                (byte) ((payload.length + 2) >> 8), (byte) (payload.length + 2)};
        System.arraycopy(head, 0, data, 0, 9);
        System.arraycopy(payload, 0, data, 9, payload.length);
        int sum = 0;
        for (int i = 6; i < 9 + payload.length; ++i) sum += data[i] & 0xFF;
        data[9 + payload.length] = (byte) (sum >> 8);
        data[10 + payload.length] = (byte) sum;
    }

    private static int littleEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8
                | (buffer[offset + 2] & 0xFF) << 16 | (buffer[offset + 3] & 0xFF) << 24;
    }
}
