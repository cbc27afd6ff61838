/*
 * Tests ID_FprCap under Robolectric, with the FingerprintScanner shadow answering its USB
 * connection. setUp gives every test a 256 x 360 pattern, a finger on the sensor, a firmware text
 * and an events list that records the arg1 of each LIVESCAN_MSG. open() attaches the scanner with
 * permission and asserts that Init succeeds. Broadcasts and messages arrive only when idle() runs
 * the paused main looper, so tests idle before they read events.
 */
package com.renronor.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.renronor.fingerprint.stubs.FingerprintScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ID_FprCapTest {
    private static final int RAW = 256 * 360;
    /**
     * 1078 = 14-byte file header + 40-byte info header + 256 palette entries of 4 bytes.
     */
    private static final int BMP = RAW + 1078;

    private Application context;
    private final List<Integer> events = new ArrayList<>();
    private ID_FprCap cap;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The stub fields are static, so all three are set afresh before each test.
        FingerprintScanner.image = new byte[RAW];
        // Each byte is row + column, wrapped to a byte: row 2, column 5 gives 7, and row 359,
        // column 255 gives 614, stored as 102. Neighbouring rows differ, so a row written in the
        // wrong place would show.
        for (int i = 0; i < RAW; ++i) FingerprintScanner.image[i] = (byte) (i / 256 + i % 256);
        FingerprintScanner.finger = true;
        FingerprintScanner.version = "FW 2.31";
        // Returning true consumes every message; only LIVESCAN_MSG codes are kept.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == ID_FprCap.LIVESCAN_MSG) events.add(msg.arg1);
            return true;
        });
        cap = new ID_FprCap(context, handler);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        FingerprintScanner.attach(context, true);
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_Init());
    }

    @Test
    public void initOpensScannerOnceUserAllowsIt() {
        // No device is plugged in yet, so Init fails.
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_Init());
        FingerprintScanner.attach(context, false);
        // A scanner without permission also fails Init and leaves no channel.
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_Init());
        assertEquals(0, cap.LIVESCAN_GetChannelCount());
        idle();
        // The attach event is dropped, so only the permission event is left to check.
        events.clear();
        FingerprintScanner.grant(context);
        idle();
        assertEquals(List.of((int) ID_FprCap.LIVESCAN_PERMISSION), events);
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_Init());
        assertEquals(1, cap.LIVESCAN_GetChannelCount());
    }

    @Test
    public void handlerGetsPlugEvents() {
        // Init is never called, yet events arrive, so the receivers are registered as soon as cap
        // is built in setUp.
        FingerprintScanner.attach(context, true);
        idle();
        FingerprintScanner.detach(context);
        idle();
        assertEquals(List.of((int) ID_FprCap.LIVESCAN_IN, (int) ID_FprCap.LIVESCAN_OUT), events);
    }

    @Test
    public void describesTheSdk() {
        open();
        int[] width = new int[1], height = new int[1];
        // Width and height come back through one-element arrays used as out parameters.
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_GetMaxImageSize(0, width, height));
        assertEquals(256, width[0]);
        assertEquals(360, height[0]);
        assertEquals(120, cap.LIVESCAN_GetVersion());
        char[] desc = new char[ID_FprCap.LIVESCAN_DESC_LENTH];
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_GetDesc(desc));
        assertEquals("ID_FprCap_V120", new String(desc).trim());
        assertEquals(ID_FprCap.LIVESCAN_NONE, cap.LIVESCAN_IsSupportSetup());
        int[] value = new int[1];
        // The array initializer makes all seven calls in this order before the loop checks each
        // code.
        for (int code : new int[] {cap.LIVESCAN_SetBright(0, 1), cap.LIVESCAN_SetContrast(0, 1),
                cap.LIVESCAN_GetBright(0, value), cap.LIVESCAN_GetContrast(0, value),
                cap.LIVESCAN_GetCaptWindow(0, value, value, value, value),
                cap.LIVESCAN_SetCaptWindow(0, 0, 0, 256, 360), cap.LIVESCAN_Setup()}) {
            assertEquals(ID_FprCap.LIVESCAN_EFUN, code);
        }
    }

    @Test
    public void readsFirmwareVersion() {
        open();
        // trim drops any NUL or space padding around the returned text.
        assertEquals("FW 2.31", cap.LIVESCAN_GetDevVersion().trim());
    }

    @Test
    public void capturesRawImage() {
        open();
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_BeginCapture(0));
        byte[] raw = new byte[RAW];
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_GetFPRawData(0, raw));
        // The shadow sends the image in two halves of 256 * 180 bytes, so equality shows that both
        // are read and joined in order.
        assertArrayEquals(FingerprintScanner.image, raw);
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_EndCapture(0));
    }

    @Test
    public void noFingerFillsEveryByteWithFA() {
        open();
        // The finger is lifted after open. The raw read still succeeds, without BeginCapture, but
        // gives a fill value instead of the sensor image.
        FingerprintScanner.finger = false;
        byte[] raw = new byte[RAW];
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_GetFPRawData(0, raw));
        byte[] fill = new byte[RAW];
        Arrays.fill(fill, (byte) 0xFA);
        assertArrayEquals(fill, raw);
    }

    @Test
    public void capturesBmpWithRowsBottomUp() {
        open();
        byte[] bmp = new byte[BMP];
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_GetFPBmpData(0, bmp));
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // BMP header fields are little-endian: the pixel offset at 10, the width at 18, the height
        // at 22 and the bits per pixel at 28.
        assertEquals(1078, (bmp[10] & 0xFF) | (bmp[11] & 0xFF) << 8);
        assertEquals(256, (bmp[18] & 0xFF) | (bmp[19] & 0xFF) << 8);
        assertEquals(360, (bmp[22] & 0xFF) | (bmp[23] & 0xFF) << 8);
        assertEquals(8, bmp[28]);
        // The palette starts at 54 with 4 bytes (blue, green, red, reserved) per entry, so entry
        // 200 sits at 854 and must be gray.
        assertArrayEquals(new byte[] {(byte) 200, (byte) 200, (byte) 200, 0}, Arrays.copyOfRange(bmp, 54 + 4 * 200, 58 + 4 * 200));
        // Raw row r is stored at row 359 - r: raw row 0 starts at 1078 + 256 * 359 = 92982. Rows
        // of 256 bytes need no padding.
        for (int row = 0; row < 360; ++row) {
            assertArrayEquals(Arrays.copyOfRange(FingerprintScanner.image, 256 * row, 256 * row + 256),
                    Arrays.copyOfRange(bmp, 1078 + 256 * (359 - row), 1078 + 256 * (360 - row)));
        }
    }

    @Test
    public void rawToBmpHoldsGrayLevels() {
        byte[] raw = new byte[4 * 3];
        // Index 2 * 4 + 1 is row 2, column 1, so the pixel (1, 2) is gray 200 and every zero byte
        // becomes black. No open() is needed.
        raw[2 * 4 + 1] = (byte) 0xC8;
        Bitmap bitmap = cap.LIVESCAN_RawToBmp(raw, 4, 3);
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(1, 2));
        assertEquals(Color.BLACK, bitmap.getPixel(1, 0));
    }

    @Test
    public void errorInfoGivesEachCodesText() {
        String[] texts = {"Invalid Parameter", "Memory allocation failed", "Function unrealized",
                "The device does not exist", "Device has not been initialized", "Unkown", "Other errors",
                "The device does not exist", "Success", "Other errors"};
        // 0 gives the same text as -4, and the unknown 42 falls to the same text as -9; every
        // code, known or not, returns SUCCESS.
        int[] codes = {-1, -2, -3, -4, -5, -6, -9, 0, 1, 42};
        char[] info = new char[ID_FprCap.LIVESCAN_ERRINFO_LENTH];
        for (int i = 0; i < codes.length; ++i) {
            assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_GetErrorInfo(codes[i], info));
            assertEquals(texts[i], new String(info).trim());
        }
    }

    @Test
    public void setBufferEmptyZeroesExactlyImageSize() {
        byte[] buffer = new byte[32];
        Arrays.fill(buffer, (byte) 7);
        // Zeroes only the first 31 bytes; a size past the buffer's length answers EINVAL, as
        // invalidArgumentsAnswerEinval checks.
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_SetBufferEmpty(buffer, 31));
        byte[] expected = new byte[32];
        expected[31] = 7;
        assertArrayEquals(expected, buffer);
    }

    @Test
    public void callsBeforeInitAndAfterCloseAnswerEdevice() {
        byte[] raw = new byte[RAW];
        // Before Init the version is an empty string, not null.
        assertEquals("", cap.LIVESCAN_GetDevVersion());
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_GetFPRawData(0, raw));
        open();
        assertEquals(ID_FprCap.LIVESCAN_SUCCESS, cap.LIVESCAN_Close());
        // Close unregisters every receiver, so plug events stop reaching the handler.
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        assertEquals(0, cap.LIVESCAN_GetChannelCount());
        assertEquals("", cap.LIVESCAN_GetDevVersion());
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_BeginCapture(0));
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_GetFPRawData(0, raw));
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_GetFPBmpData(0, new byte[BMP]));
        assertEquals(ID_FprCap.LIVESCAN_EDEVICE, cap.LIVESCAN_EndCapture(0));
    }

    @Test
    public void invalidArgumentsAnswerEinval() {
        open();
        // Channel 1 is rejected while 0 works, matching the channel count of 1.
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_BeginCapture(1));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_GetFPRawData(0, new byte[RAW - 1]));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_GetFPRawData(0, null));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_GetFPBmpData(0, new byte[BMP - 1]));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_GetMaxImageSize(0, null, new int[1]));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_GetDesc(null));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_GetErrorInfo(ID_FprCap.LIVESCAN_EINVAL, null));
        assertEquals(ID_FprCap.LIVESCAN_EINVAL, cap.LIVESCAN_SetBufferEmpty(new byte[8], 9));
    }
}
