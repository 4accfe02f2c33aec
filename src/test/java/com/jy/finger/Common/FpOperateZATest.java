/*
 * Robolectric tests of FpOperateZA with a module stub that serves a presented synthetic finger and
 * a USB device registered in the shadow UsbManager. setUp clears any finger, builds the device
 * with a serial reader, registers it with permission granted and opens the module. The stop test
 * reuses the helper from the other FpOperate test.
 */
package com.jy.finger.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.za.finger.ZAandroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import testsupport.Fingers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FpOperateZATest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FpOperateZA operate;

    @Before
    public void setUp() {
        ZAandroid.presentFinger(null);
        // Vendor 0x2109, product 0x7638; the serial reader answers with the same serial the
        // builder was given.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/002/001", 0x2109, 0x7638, 0, 0, 0, "ZA", "module", "1",
                new UsbConfiguration[0], "ZA1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "ZA1";
                    }
                });
        // The second argument grants USB permission for the device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        operate = new FpOperateZA(context, device);
        assertEquals(0, operate.open());
    }

    @After
    public void tearDown() {
        operate.close();
    }

    private static void present(int seed) {
        ZAandroid.presentFinger(Fingers.pixels(ZAandroid.IMAGE_WIDTH, ZAandroid.IMAGE_HEIGHT, seed));
    }

    @Test
    public void captureImageIsRotatedAndColoured() {
        present(1);
        // The source ridge at (0, 0) must appear at the bottom-right and the source's background
        // right quarter at the bottom-left, so the image comes out turned half a turn.
        int right = ZAandroid.IMAGE_WIDTH - 1;
        int bottom = ZAandroid.IMAGE_HEIGHT - 1;
        Bitmap image = operate.captureImage();
        assertEquals(0xff000000, image.getPixel(right, bottom));
        assertEquals(0, image.getPixel(0, bottom));
        // Each capture also writes test.bmp into the cache directory.
        assertTrue(new File(context.getCacheDir(), "test.bmp").exists());
        operate.setColor(1);
        assertEquals(0xffff0000, operate.captureImage().getPixel(right, bottom));
    }

    @Test
    public void sameFingerScoresAboveAnotherFinger() {
        present(1);
        // captureFeature works on the last captured image, so each finger is captured first; with
        // no image it returns null, as the next test shows.
        operate.captureImage();
        byte[] feature = operate.captureFeature();
        present(2);
        operate.captureImage();
        byte[] other = operate.captureFeature();
        assertTrue(operate.compare(feature, feature) > operate.compare(feature, other));
    }

    @Test
    public void captureFeatureWithoutImageGivesNull() {
        assertNull(operate.captureFeature());
    }

    @Test
    public void stopCaptureEndsAWaitingCapture() throws Exception {
        FpOperateCID4KTest.assertStopCaptureEndsAWaitingCapture(operate);
    }

    @Test
    public void closedModuleOrMissingDeviceTakesNothing() {
        operate.close();
        present(1);
        assertNull(operate.captureImage());
        // A null device makes open return -1.
        assertEquals(-1, new FpOperateZA(context, null).open());
    }
}
