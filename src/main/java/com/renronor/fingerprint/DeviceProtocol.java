/*
 * Frames single-byte commands for a fingerprint reader, sends them through the transport and
 * checks the replies. Each framed request writes a frame from buildFrame under command byte 0x86,
 * then reads the reply under 0x85. Replies pass verifyFrame before any field is read, except image
 * data, which arrives as two raw halves with no frame check. Results are 0 on success, -5 when the
 * write fails, -6 when a read fails and -8 when a reply is rejected.
 */
package com.renronor.fingerprint;

import android.content.Context;
import android.os.Handler;

/**
 * The class for handling the protocol details.
 */
public final class DeviceProtocol {
    private UsbFingerprintDevice transport;

    public DeviceProtocol(Context context, Handler handler) {
    	transport = new UsbFingerprintDevice(context, handler);
    }
    
    // builds a command frame carrying a single command byte.
    private static void buildFrame(byte[] srcData, byte[] dstData, int[] dstLen) {
    	// dstData needs at least 12 bytes and only srcData[0] is used; the length field in bytes
    	// 7-8 is 3, the command byte plus two checksum bytes.
    	dstData[0] = (byte)0xEF;	
    	dstData[1] = (byte)0x01;
    	dstData[2] = (byte)0xFF;
    	dstData[3] = (byte)0xFF;
    	dstData[4] = (byte)0xFF;
    	dstData[5] = (byte)0xFF;
    	dstData[6] = (byte)0x01;
    	dstData[7] = 0x00;
    	dstData[8] = (byte)0x03;
    	System.arraycopy(srcData, 0, dstData, 9, 1);
    	
    	// The checksum sums bytes 6 to 9 and is stored big-endian in bytes 10-11; for command 0x30
    	// it is 0x01 + 0x00 + 0x03 + 0x30 = 0x34, giving 0x00 0x34.
    	int sum = 0x00;
    	for(int i = 6; i < 6 + 4; ++i) {
    		sum += dstData[i] & 0xFF;
    	}
    	dstData[10] = (byte)(sum >> 8);
    	dstData[11] = (byte)(sum >> 0);
    	dstLen[0] = 12;
    }
    
    private static boolean verifyFrame(byte[] buff) {
    	// buff must hold at least 9 bytes or this indexing throws; byte 6 must be 0x07 or 0x08,
    	// while outgoing frames carry 0x01 there.
    	if (((buff[0] & 0xFF) != 0xEF) || ((buff[1] & 0xFF) != 0x01)) return false;
    	if (((buff[6] & 0xFF) != 0x07) && ((buff[6] & 0xFF) != 0x08)) return false;
    	
    	// A reply spans len + 9 bytes: with len 3 the checksum covers bytes 6 to 9 and sits in
    	// bytes 10 and 11.
    	int len = ((buff[7] & 0xFF) << 8) + (buff[8] & 0xFF);
    	if (len + 9 > buff.length) return false;
    	int sum = 0x00;
    	// checksum covers the packet id, length and payload, the last two bytes hold it
    	for(int i = 6; i < len + 9 - 2; ++i) {
    		sum += buff[i] & 0xFF;
    	}
    	
    	if ((sum & 0xFFFF) != (((buff[len + 7] & 0xFF) << 8) | (buff[len + 8] & 0xFF))) return false;
    	
    	return true;
    }

    /*
     * Device Function
     */
    // open device.
    public final int connect() {
        return transport.connect();
    }

    // close device.
    public final int disconnect() {
    	transport.disconnect();
    	return 0;
    }
    
    // check device state.
    public final int checkLink() {
    	byte[] cmd = new byte[10];
    	byte[] data = new byte[10];
    	
    	// Reads 2 bytes under command 0x87; only a first byte of 0x55 counts as a live link,
    	// anything else gives -2.
    	cmd[0] = (byte)0x87;
    	int ret = transport.readData(cmd, data, 2);
    	if ((ret == 0) && ((data[0] & 0xFF) == 0x55)) return 0;
    	return -2;
    }
    
    // detect finger.
    public final int detectFinger(int[] ret) {
    	int[] dataSize = new int[1];
    	byte[] cmd = new byte[10];
    	byte[] frameCmd = new byte[1];
    	byte[] data = new byte[64];
    	byte[] buff = new byte[64];
    	
    	cmd[0] = (byte)0x86;
    	frameCmd[0] = (byte)0x30;
    	buildFrame(frameCmd, data, dataSize);
    	int err = transport.writeData(cmd, data, dataSize[0]);
    	if (err != 0) return -5;
    	
    	cmd[0] = (byte)0x85;
    	err = transport.readData(cmd, buff, 64);
    	if (err != 0) return -6;
    	
    	if (verifyFrame(buff)) {
    		// Byte 9 is the first byte after the length field; 0x00 there sets ret[0] to 1, any
    		// other value sets it to 0.
    		ret[0] = (buff[9] == 0x00)? 1 : 0;
    		return 0;
    	} else {
    		return -8;
    	}

    }
    
    // read version.
    public final int readVersion(byte[] buff) {
    	int[] dataSize = new int[1];
    	byte[] cmd = new byte[10];
    	byte[] frameCmd = new byte[1];
    	byte[] data = new byte[64];
    	byte[] verData = new byte[64];
    	
    	cmd[0] = (byte)0x86;
    	frameCmd[0] = (byte)0x43;
    	buildFrame(frameCmd, data, dataSize);
    	int err = transport.writeData(cmd, data, dataSize[0]);
    	if (err != 0) return -5;
    	
    	cmd[0] = (byte)0x85;
    	err = transport.readData(cmd, verData, 64);
    	if (err != 0) return -6;
    	
    	if (verifyFrame(verData)) {
    		// The copied length is len minus 3, dropping byte 9 and the two checksum bytes; len 19
    		// copies 16 bytes starting at offset 10.
    		int verLen = ((verData[7] & 0xFF) << 8) + (verData[8] & 0xFF) - 3;
    		if (verLen < 0 || verLen > buff.length || 10 + verLen > verData.length) return -8;
    		System.arraycopy(verData, 10, buff, 0, verLen);
    		return 0;
    	} else {
    		return -8;
    	}
    }
    
    // read fp image, received in two halves.
    public final int readImage(byte[] buff) {
    	int[] dataSize = new int[1];
    	byte[] cmd = new byte[10];
    	byte[] frameCmd = new byte[1];
    	byte[] data = new byte[64];
    	byte[] imgData = new byte[256 * 360];
    	
    	cmd[0] = (byte)0x86;
    	frameCmd[0] = (byte)0x3F;
    	buildFrame(frameCmd, data, dataSize);
    	int err = transport.writeData(cmd, data, dataSize[0]);
    	if (err != 0) return -5;
    	
    	cmd[0] = (byte)0x85;
    	// Each half is 256 * 180 = 46080 bytes, so buff must hold 92160; the second half lands at
    	// offset 46080.
    	err = transport.readData(cmd, imgData, 256 * 180);
    	if (err != 0) return -6;
    	System.arraycopy(imgData, 0, buff, 0, 256 * 180);

    	err = transport.readData(cmd, imgData, 256 * 180);
    	if (err != 0) return -6;
    	System.arraycopy(imgData, 0, buff, 256 * 180, 256 * 180);
    	
    	return 0;
    }
}
