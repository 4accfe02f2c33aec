/*
 * Robolectric tests of FpOperateCID4K against a scanner stub whose static state, attachment and
 * the placed finger, each test sets through FingerprintScanner. Fingers.pixels draws a synthetic
 * print from a seed, so equal seeds give the same finger and different seeds different ones. The
 * two static helpers also serve the other FpOperate test.
 */
package com.jy.finger.Common;

import android.graphics.Bitmap;

import com.bean.fingerBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cn.com.aratek.fp.FingerprintScanner;
import testsupport.Fingers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FpOperateCID4KTest {
    private static final int WIDTH = 96;
    private static final int HEIGHT = 120;
    private FpOperateCID4K operate;

    @Before
    public void setUp() {
        // Stub state is static and outlives a test, so it is set here and undone in tearDown; open
        // returns 0 on success.
        FingerprintScanner.setAttached(true);
        FingerprintScanner.placeFinger(null, 0, 0);
        operate = new FpOperateCID4K(RuntimeEnvironment.getApplication());
        assertEquals(0, operate.open());
    }

    @After
    public void tearDown() {
        operate.close();
        FingerprintScanner.setAttached(false);
    }

    private static void place(int seed) {
        // Every print in these tests is 96 by 120 pixels.
        FingerprintScanner.placeFinger(Fingers.pixels(WIDTH, HEIGHT, seed), WIDTH, HEIGHT);
    }

    /** Pixel (0, 0) lies on a ridge of every synthetic finger, the right quarter is background. */
    static void assertPrint(Bitmap bitmap, int ridgeX, int ridgeY, int color) {
        assertEquals(color, bitmap.getPixel(ridgeX, ridgeY));
        // With ridgeX 0 on a 96-wide image this checks pixel 95, which must be 0, fully
        // transparent background.
        assertEquals(0, bitmap.getPixel(bitmap.getWidth() - 1 - ridgeX, ridgeY));
    }

    @Test
    public void captureImagePaintsThePrintBlackThenRed() {
        place(1);
        // Opaque black by default; after setColor(1) the same ridge pixel is opaque red.
        assertPrint(operate.captureImage(), 0, 0, 0xff000000);
        operate.setColor(1);
        assertPrint(operate.captureImage(), 0, 0, 0xffff0000);
    }

    @Test
    public void sameFingerScoresAboveAnotherFinger() {
        place(1);
        byte[] feature = operate.captureFeature();
        place(2);
        byte[] other = operate.captureFeature();
        assertTrue(operate.compare(feature, feature) > operate.compare(feature, other));
        // A null first argument gives -1 and a null second gives -2, so the two cases stay apart.
        assertEquals(-1, operate.compare(null, feature));
        assertEquals(-2, operate.compare(feature, null));
    }

    @Test
    public void fingerInfoAndCaptureFingerByOrder() {
        place(1);
        fingerBean info = operate.getFingerInfo();
        // Quality only has to reach 50.
        assertTrue(info.getQuality() >= 50);
        assertPrint(info.getFpBitmap(), 0, 0, 0xff000000);

        // captureFinger(0) returns feature and bitmap, 1 the feature alone, and 2 gives null; the
        // same finger scores 100 against the earlier feature.
        fingerBean withImage = operate.captureFinger(0);
        assertEquals(100, operate.compare(info.getFpFeature(), withImage.getFpFeature()));
        assertNotNull(withImage.getFpBitmap());
        fingerBean featureOnly = operate.captureFinger(1);
        assertNotNull(featureOnly.getFpFeature());
        assertNull(featureOnly.getFpBitmap());
        assertNull(operate.captureFinger(2));
    }

    @Test
    public void stopCaptureEndsAWaitingCapture() throws Exception {
        assertStopCaptureEndsAWaitingCapture(operate);
    }

    /** With no finger, captureImage waits until stopCapture makes it return null. */
    static void assertStopCaptureEndsAWaitingCapture(final FpOperate operate) throws Exception {
        final AtomicReference<Bitmap> result = new AtomicReference<Bitmap>();
        Thread capture = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(operate.captureImage());
            }
        });
        capture.start();
        // Gives the capture thread time to start waiting before stopCapture, which must return
        // true.
        Thread.sleep(300);
        assertTrue(operate.stopCapture());
        capture.join(2000);
        // The thread must have ended within the 2-second join, and captureImage must have returned
        // null.
        assertTrue(!capture.isAlive() && null == result.get());
    }

    @Test
    public void closedOrDetachedScannerTakesNothing() {
        // After close a placed finger is not read; a new instance can still open, so close let go
        // of the scanner, and once detached open returns -1.
        operate.close();
        place(1);
        assertNull(operate.captureImage());
        FpOperateCID4K next = new FpOperateCID4K(RuntimeEnvironment.getApplication());
        assertEquals(0, next.open());
        next.close();
        FingerprintScanner.setAttached(false);
        assertEquals(-1, new FpOperateCID4K(RuntimeEnvironment.getApplication()).open());
    }
}
