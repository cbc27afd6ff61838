/*
 * Runs under Robolectric, where the FingerprintScanner shadow answers the USB traffic, so the
 * calls and printed codes follow a real session without hardware. Idling the paused main looper is
 * what delivers queued broadcasts and Handler messages.
 */
package com.renronor.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renronor.fingerprint.stubs.FingerprintScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What an app does: opens the scanner, reads its version and captures one BMP.
 * mvn -q test -Dtest=CaptureExample -Dimage=finger.raw -Dbmp=finger.bmp
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {
    @Test
    public void capture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Dimage the property is null and Paths.get throws. The shadow copies halves of
        // 256 * 180 bytes out of this array, so a file shorter than 256 * 360 bytes can make the
        // capture throw.
        FingerprintScanner.image = Files.readAllBytes(Paths.get(System.getProperty("image")));
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 holds the status code of the event, printed in hex.
                if (msg.what == ID_FprCap.LIVESCAN_MSG) System.out.printf("LIVESCAN_MSG 0x%X%n", msg.arg1);
            }
        };
        ID_FprCap cap = new ID_FprCap(context, handler);
        FingerprintScanner.attach(context, true);
        // Delivers the queued attach broadcast, so its status message prints before Init.
        shadowOf(Looper.getMainLooper()).idle();
        print(cap, "LIVESCAN_Init", cap.LIVESCAN_Init());
        System.out.println("LIVESCAN_GetDevVersion: " + cap.LIVESCAN_GetDevVersion().trim());
        print(cap, "LIVESCAN_BeginCapture", cap.LIVESCAN_BeginCapture(0));
        // Pixel bytes plus the BMP header; the test shows that a buffer one byte shorter gets
        // EINVAL.
        byte[] bmp = new byte[ID_FprCap.LIVESCAN_IMAGE_WIDTH * ID_FprCap.LIVESCAN_IMAGE_HEIGHT + ID_FprCap.LIVESCAN_IMAGE_HEADER];
        int ret = cap.LIVESCAN_GetFPBmpData(0, bmp);
        print(cap, "LIVESCAN_GetFPBmpData", ret);
        if (ret == ID_FprCap.LIVESCAN_SUCCESS) Files.write(Paths.get(System.getProperty("bmp")), bmp);
        print(cap, "LIVESCAN_EndCapture", cap.LIVESCAN_EndCapture(0));
        print(cap, "LIVESCAN_Close", cap.LIVESCAN_Close());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chars the call leaves unfilled stay NUL, and trim removes them because it strips every char
     * up to the space.
     */
    private static void print(ID_FprCap cap, String call, int code) {
        char[] info = new char[ID_FprCap.LIVESCAN_ERRINFO_LENTH];
        cap.LIVESCAN_GetErrorInfo(code, info);
        System.out.println(call + ": " + code + " " + new String(info).trim());
    }
}
