/*
 * Exposes a status-code API over DeviceProtocol for one fingerprint capture channel. LIVESCAN_Init
 * connects and checks the link, and only then sets ready; capture, end-capture and device-version
 * calls refuse while ready is false, and LIVESCAN_Close disconnects and clears it.
 * LIVESCAN_GetFPRawData asks the reader whether a finger is present and either fills the buffer
 * with 0xFA or reads the 256 x 360 image. LIVESCAN_GetFPBmpData wraps that data in an 8-bit
 * grayscale BMP, and LIVESCAN_RawToBmp builds the same layout for any size but returns a decoded
 * Bitmap. Success here is 1, unlike the 0 DeviceProtocol returns.
 */
package com.renronor.fingerprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.Arrays;

public class ID_FprCap {
    /**
     * LIVESCAN_NONE is 0 while success is 1, so callers must compare against LIVESCAN_SUCCESS
     * rather than test for 0.
     */
    public final static int LIVESCAN_EINVAL		= -1;
    public final static int LIVESCAN_EMEMORY	= -2;
    public final static int LIVESCAN_EFUN		= -3;
    public final static int LIVESCAN_EDEVICE	= -4;
    public final static int LIVESCAN_EINIT		= -5;
    public final static int LIVESCAN_EUNKOWN	= -6;
    public final static int LIVESCAN_EELSE		= -9;
    public final static int LIVESCAN_SUCCESS	= 1;
    public final static int LIVESCAN_NONE		= 0;
    /**
     * Not final: the raw and BMP capture methods size and check buffers from these at call time,
     * but DeviceProtocol.readImage always writes 256 * 360 bytes, so width and height must stay
     * 256 and 360.
     */
    public static int LIVESCAN_IMAGE_WIDTH = 256;
    public static int LIVESCAN_IMAGE_HEIGHT = 360;
    /**
     * Equals the 54 header bytes plus 256 palette entries of 4 bytes each, 54 + 1024 = 1078, the
     * offset where pixel rows begin.
     */
    public static int LIVESCAN_IMAGE_HEADER = 1078;
    public static int LIVESCAN_DESC_LENTH = 1024;
    public static int LIVESCAN_ERRINFO_LENTH = 256;
    public static int LIVESCAN_SDK_VERSION = 120;
    public static String LIVESCAN_SDK_DESC = "ID_FprCap_V120";
    public static String LIVESCAN_S_EINVAL = "Invalid Parameter";
    public static String LIVESCAN_S_MEMORY = "Memory allocation failed";
    public static String LIVESCAN_S_FUN = "Function unrealized";
    public static String LIVESCAN_S_DEVICE = "The device does not exist";
    public static String LIVESCAN_S_INIT = "Device has not been initialized";
    public static String LIVESCAN_S_UNKOWN = "Unkown";
    public static String LIVESCAN_S_ELSE = "Other errors";
    public static String LIVESCAN_S_SUCCESS = "Success";
    public final static byte LIVESCAN_PERMISSION = 0x11;
    public final static byte LIVESCAN_IN = 0x12;
    public final static byte LIVESCAN_OUT = 0x13;
    public final static int LIVESCAN_MSG = 0x2015;

    static {
        // Runs once when the class is first initialised; if the library cannot be loaded, that
        // first use throws UnsatisfiedLinkError. This class declares no native methods itself.
        System.loadLibrary("ID_Fpr");
    }

    private DeviceProtocol protocol;
    /**
     * Set only by LIVESCAN_Init after both connect and link check succeed; cleared by
     * LIVESCAN_Close.
     */
    private boolean ready = false;

    // constructor with context.
    public ID_FprCap(Context context, Handler handler) {
        protocol = new DeviceProtocol(context,handler);
    }

    // step 1. Init service.请求上电并初始化
    public int LIVESCAN_Init() {
        // open device 
        if (protocol.connect() != 0) return LIVESCAN_EDEVICE;
        // check connection 
        if (protocol.checkLink() != 0) return LIVESCAN_EDEVICE;
        // set ready 
        ready = true;
        return LIVESCAN_SUCCESS;
    }
    
    //  step 2. Close server.下电, 关闭服务
    public int LIVESCAN_Close() {
        // close device, and reset; also when not ready, so a connect whose link check failed is
        // closed here.
        protocol.disconnect();
        ready = false;
        return LIVESCAN_SUCCESS;
    }
    
    // step 3. Get channel count.获取通道数
    public int LIVESCAN_GetChannelCount() {
        // Reports 1 channel once ready and 0 before, matching that LIVESCAN_BeginCapture accepts
        // only channel 0.
        return ready?1:0;
    }

    // step 4. Set device bright.设置亮度
    public int LIVESCAN_SetBright(int iChannel, int iBright) {
        // The brightness, contrast, capture-window and setup calls all return LIVESCAN_EFUN
        // without touching their arguments.
        return LIVESCAN_EFUN;
    }

    // step 5. Set device contrast.设置反差
    public int LIVESCAN_SetContrast(int iChannel, int iContrast) { 
        return LIVESCAN_EFUN;
    }
    
    // step 6. Read device bright.获取亮度
    public int LIVESCAN_GetBright(int iChannel, int[] opiBright) {
        return LIVESCAN_EFUN;
    } 
    
    // step 7. Read device contrast.获取反差
    public int LIVESCAN_GetContrast(int iChannel, int[] opiContrast) {
        return LIVESCAN_EFUN;
    }
    
    // step 8. Read device image size.获取图像的最大宽高
    public int LIVESCAN_GetMaxImageSize(int iChannel, int[] opiImageWidth, int[] opiImageHeight) {
        // The channel is ignored; both arrays need at least one element.
        if (opiImageWidth == null || opiImageHeight == null) return LIVESCAN_EINVAL;
        opiImageWidth[0] = LIVESCAN_IMAGE_WIDTH;
        opiImageHeight[0] = LIVESCAN_IMAGE_HEIGHT;
        return LIVESCAN_SUCCESS;
    }

    // step 9.
    public int LIVESCAN_GetCaptWindow(int iChannel, int[] pX, int[] pY, int[] pWidth, int[] pHeight) {
        return LIVESCAN_EFUN;
    }

    // step 10.
    public int LIVESCAN_SetCaptWindow(int iChannel, int x, int y, int width, int height) {
        return LIVESCAN_EFUN;
    }

    // setup.
    public int LIVESCAN_Setup() {
    	return LIVESCAN_EFUN;
    }

    // step 11. Prepare capture data.准备读取图像
    public int LIVESCAN_BeginCapture(int iChannel) {
        if (!ready) return LIVESCAN_EDEVICE;
        
        // Only channel 0 passes, and no device traffic happens here.
        switch(iChannel) {
        case 0:
            return LIVESCAN_SUCCESS;
        default:
            return LIVESCAN_EINVAL;
        }
    }

    // step 12. Read image.读取图像数据
    public int LIVESCAN_GetFPRawData(int iChannel, byte[] oImage) {
        if (!ready) return LIVESCAN_EDEVICE;
        // Case 0 falls through to default, so every channel value reads the single device, unlike
        // LIVESCAN_BeginCapture.
        switch(iChannel) {
        case 0:
        default:
        	if (oImage == null) return LIVESCAN_EINVAL;
        	if (oImage.length < LIVESCAN_IMAGE_WIDTH * LIVESCAN_IMAGE_HEIGHT) return LIVESCAN_EINVAL;
        	
        	int[] info = new int[1];
        	// A failed detect request becomes LIVESCAN_EELSE, hiding whether DeviceProtocol
        	// returned -5, -6 or -8.
        	if (protocol.detectFinger(info) != 0) return LIVESCAN_EELSE;
        	
        	if (info[0] == 0) { //no finger
        		// With no finger the first 92160 bytes become 0xFA and the call still returns
        		// success, so callers can tell an empty capture only from the pixel values.
        		Arrays.fill(oImage, 0, LIVESCAN_IMAGE_WIDTH * LIVESCAN_IMAGE_HEIGHT, (byte)0xFA);
        		return LIVESCAN_SUCCESS;
        	}

        	// readImage writes both halves straight into oImage; a read failure after the first
        	// half leaves it partly filled.
        	if (protocol.readImage(oImage) != 0) return LIVESCAN_EELSE;
            
            return LIVESCAN_SUCCESS;
        }
    }
    
    public Bitmap LIVESCAN_RawToBmp(byte[] inputImg, int width, int height) {
    	// inputImg must hold at least width * height bytes, stored top row first.
    	byte[] outputImg = new byte[width * height + LIVESCAN_IMAGE_HEADER + 1];
    	
    	//BMP file and info header.
    	byte[] rgbh32 = new byte[] {0x42, 0x4D, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x36, 0x04,
    								0x00, 0x00, 0x28, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x01, 0x00,
    								0x08, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00, 0x00, 0x00,
    								0x00, 0x00
    	};
    	// Width and height go little-endian into bytes 18-21 and 22-25; for 256 x 360 that is 00
    	// 01 00 00 and 68 01 00 00.
    	rgbh32[18] = (byte)width;
    	rgbh32[19] = (byte)(width >> 8);
    	rgbh32[20] = (byte)(width >> 16);
    	rgbh32[21] = (byte)(width >> 24);
    	rgbh32[22] = (byte)height;
    	rgbh32[23] = (byte)(height >> 8);
    	rgbh32[24] = (byte)(height >> 16);
    	rgbh32[25] = (byte)(height >> 24);
    	System.arraycopy(rgbh32, 0, outputImg, 0, 54);
    	
    	//256-entry grayscale palette.
    	byte[] palette = new byte[256 * 4];
    	// color is a signed byte, so after 127 it wraps to -128, whose bit pattern is 0x80; entry
    	// n therefore still gets gray level n in its blue, green and red bytes.
    	byte color = 0;
    	for(int i = 0; i < palette.length; i += 4) {
    		palette[i + 2] = color;
    		palette[i + 1] = color;
    		palette[i + 0] = color;
    		palette[i + 3] = 0;
    		++color;
    	}
    	System.arraycopy(palette, 0, outputImg, 54, palette.length);
    	
    	//image data, rows stored bottom-up.
    	for(int i = 0; i < height; ++i) {
    		// A positive height in the header makes BMP rows run bottom-up, so input row 0 goes to
    		// the last row: for 256 x 360 its offset is 1078 + 256 * 359 = 92982.
    		System.arraycopy(inputImg, width * i, outputImg, LIVESCAN_IMAGE_HEADER + width * (height - 1 - i), width);
    	}
    	
    	// BitmapFactory.decodeByteArray returns null when it cannot decode the bytes.
    	return BitmapFactory.decodeByteArray(outputImg, 0, outputImg.length);
    }

    // step 12. Read image.读取图像数据
    public int LIVESCAN_GetFPBmpData(int iChannel, byte[] oImage) {
        if (!ready) return LIVESCAN_EDEVICE;
        switch(iChannel) {
        case 0:
        default:
        	if (oImage == null) return LIVESCAN_EINVAL;
        	// oImage needs 92160 + 1078 = 93238 bytes, the whole BMP written below; bytes past
        	// that are untouched.
        	if (oImage.length < LIVESCAN_IMAGE_WIDTH * LIVESCAN_IMAGE_HEIGHT + LIVESCAN_IMAGE_HEADER) return LIVESCAN_EINVAL;
        	int ret;
        	
        	byte[] inputImg = new byte[LIVESCAN_IMAGE_WIDTH * LIVESCAN_IMAGE_HEIGHT];
        	// Any failure from LIVESCAN_GetFPRawData, including its ready check, is returned
        	// unchanged; a no-finger result still succeeds and yields a BMP of 0xFA pixels.
        	if ((ret = LIVESCAN_GetFPRawData(iChannel, inputImg)) != LIVESCAN_SUCCESS)
        		return ret;
        	
        	// Same header, palette and bottom-up layout as LIVESCAN_RawToBmp, but with the fixed
        	// image size and no decoding; the BMP bytes go into the caller's buffer.
        	byte[] outputImg = new byte[inputImg.length + LIVESCAN_IMAGE_HEADER];
        	
        	//BMP file and info header.
        	byte[] rgbh32 = new byte[] {0x42, 0x4D, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x36, 0x04,
        								0x00, 0x00, 0x28, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x01, 0x00,
        								0x08, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00, 0x00, 0x00,
        								0x00, 0x00
        	};
        	rgbh32[18] = (byte)LIVESCAN_IMAGE_WIDTH;
        	rgbh32[19] = (byte)(LIVESCAN_IMAGE_WIDTH >> 8);
        	rgbh32[20] = (byte)(LIVESCAN_IMAGE_WIDTH >> 16);
        	rgbh32[21] = (byte)(LIVESCAN_IMAGE_WIDTH >> 24);
        	rgbh32[22] = (byte)LIVESCAN_IMAGE_HEIGHT;
        	rgbh32[23] = (byte)(LIVESCAN_IMAGE_HEIGHT >> 8);
        	rgbh32[24] = (byte)(LIVESCAN_IMAGE_HEIGHT >> 16);
        	rgbh32[25] = (byte)(LIVESCAN_IMAGE_HEIGHT >> 24);
        	System.arraycopy(rgbh32, 0, outputImg, 0, 54);
        	
        	//256-entry grayscale palette.
        	byte[] palette = new byte[256 * 4];
        	byte color = 0;
        	for(int i = 0; i < palette.length; i += 4) {
        		palette[i + 2] = color;
        		palette[i + 1] = color;
        		palette[i + 0] = color;
        		palette[i + 3] = 0;
        		++color;
        	}
        	System.arraycopy(palette, 0, outputImg, 54, palette.length);
        	
        	//image data, rows stored bottom-up.
        	for(int i = 0; i < LIVESCAN_IMAGE_HEIGHT; ++i) {
        		System.arraycopy(inputImg, LIVESCAN_IMAGE_WIDTH * i, outputImg, LIVESCAN_IMAGE_HEADER + LIVESCAN_IMAGE_WIDTH * (LIVESCAN_IMAGE_HEIGHT - 1 - i), LIVESCAN_IMAGE_WIDTH);
        	}
        	System.arraycopy(outputImg, 0, oImage, 0, outputImg.length);
            return LIVESCAN_SUCCESS;
        }
    }
    
    // step 13. End capture.
    public int LIVESCAN_EndCapture(int IChannel) {
        // Only reports whether Init has succeeded; there is no device traffic and the channel is
        // ignored.
        if (!ready) return LIVESCAN_EDEVICE;
        return LIVESCAN_SUCCESS;
    }
    
    public int LIVESCAN_IsSupportSetup() {
    	return LIVESCAN_NONE;
    }
    
    public int LIVESCAN_GetVersion() {
    	// Returns the fixed SDK number, not anything read from the device; LIVESCAN_GetDevVersion
    	// asks the reader.
    	return LIVESCAN_SDK_VERSION;
    }
    
    public String LIVESCAN_GetDevVersion() {
    	if (!ready) return "";
    	// An empty string means either not ready or a failed read; bytes readVersion leaves at 0
    	// become NUL characters in the String, decoded with the platform default charset.
    	byte[] ver = new byte[64];
    	if (protocol.readVersion(ver) != 0) return "";
        return new String(ver);
    }
    
    public int LIVESCAN_GetDesc(char[] iDesc) {
    	if (iDesc == null) return LIVESCAN_EINVAL;
    	char[] strBuff = LIVESCAN_SDK_DESC.toCharArray();
    	// iDesc needs room for all 14 characters or arraycopy throws; no terminator is written and
    	// later chars keep their values.
    	System.arraycopy(strBuff, 0, iDesc, 0, strBuff.length);
    	return LIVESCAN_SUCCESS;
    }
    
    public int LIVESCAN_GetErrorInfo(int Code, char[] oStringInfo) {
    	if (oStringInfo == null) {
    		return LIVESCAN_EINVAL;
    	}
    	// Clearing first leaves NUL chars after the message; the array must fit it, up to 31 chars
    	// for LIVESCAN_EINIT, or arraycopy throws.
    	Arrays.fill(oStringInfo, (char)0);
    	char[] strBuff;
    	switch(Code) {
    	case LIVESCAN_EINVAL:
    		strBuff = LIVESCAN_S_EINVAL.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
    		break;
    	case LIVESCAN_EMEMORY:
    		strBuff = LIVESCAN_S_MEMORY.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
    		break;
    	case LIVESCAN_EFUN:
    		strBuff = LIVESCAN_S_FUN.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
    		break;
    	case LIVESCAN_EDEVICE:
    	// A code of 0, LIVESCAN_NONE, gets the missing-device message, as LIVESCAN_EDEVICE does.
    	case LIVESCAN_NONE:
    		strBuff = LIVESCAN_S_DEVICE.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
    		break;
    	case LIVESCAN_EINIT:
    		strBuff = LIVESCAN_S_INIT.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
    		break;
    	case LIVESCAN_EUNKOWN:
    		strBuff = LIVESCAN_S_UNKOWN.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
    		break;
        case LIVESCAN_SUCCESS:
        	strBuff = LIVESCAN_S_SUCCESS.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
        	break;
        default:
        	// Every code without a case, such as LIVESCAN_EELSE, gets the generic message, and the
        	// method itself still returns success.
        	strBuff = LIVESCAN_S_ELSE.toCharArray();
    		System.arraycopy(strBuff, 0, oStringInfo, 0, strBuff.length);
        	break;
    	}
    	
    	return LIVESCAN_SUCCESS;
    }
    
    // set buff.
    public int LIVESCAN_SetBufferEmpty(byte[] Image, int ImageSize) {
        if (Image == null) return LIVESCAN_EINVAL;
        if (Image.length < ImageSize) return LIVESCAN_EINVAL;
        // Zeros the first ImageSize bytes; 0 clears nothing and a negative size makes Arrays.fill
        // throw IllegalArgumentException.
        Arrays.fill(Image, 0, ImageSize, (byte)0x00);
        return LIVESCAN_SUCCESS;
    }
}
