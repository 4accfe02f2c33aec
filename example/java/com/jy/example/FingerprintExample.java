/*
 * Runs the library's two capture paths one after the other under Robolectric, and only prints what
 * each returns. First a FingerprintSensor is opened over USB on a device attached with the same
 * IDs that go into its parameter map. It gets a capture listener, starts capture and is fed one
 * generated print, while a latch holds the test until captureOK fires. Then FpOperateCID4K is
 * opened, given the same print, captured with order 0 and its feature compared with itself.
 */
package com.jy.example;

import android.content.Context;

import com.bean.fingerBean;
import com.jy.finger.Common.FpOperateCID4K;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprint.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprint.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.com.aratek.fp.FingerprintScanner;
import stubs.sensor.SimulatedSensor;

/**
 * The library as a caller uses it, on the simulated sensor and the Aratek stand-in. Run with
 * mvn -B test -Pexample; it prints what it got and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {

    /** A print of diagonal ridges, 0 (ridge) or 220 (background). */
    private static byte[] print(int width, int height) {
        // One byte per pixel, row after row, so a 256 x 360 print is 92160 bytes.
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Index i lies at column i % width and row i / width; their sum over 4 gives diagonal
            // bands four pixels wide that alternate, e.g. i = 5 with width 256 gives (5 + 0) / 4 =
            // 1, odd, so 220.
            pixels[i] = (byte) (((i % width + i / width) / 4) % 2 == 0 ? 0 : 220);
        }
        return pixels;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The IDs given here are the same Integers put under param.key.vid and param.key.pid
        // below, which the transport's init() filters attached devices by.
        SimulatedSensor device = SimulatedSensor.attach(context, TransportType.USB, 0x1B55, 0x0120, "EX0001");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("param.key.vid", 0x1B55);
        params.put("param.key.pid", 0x0120);
        FingerprintSensor sensor = new FingerprintSensor(context, TransportType.USB, params);
        sensor.open(0);
        // A count of one: the first captureOK releases the wait below, otherwise it gives up after
        // 10 seconds, and the result of await is not looked at, so the code runs on either way.
        final CountDownLatch captured = new CountDownLatch(1);
        sensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            @Override
            public void extractOK(byte[] fpTemplate) {
                System.out.println("sensor template length: " + fpTemplate.length);
            }

            @Override
            public void captureOK(byte[] fpImage, int width, int height) {
                System.out.println("sensor image: " + width + " x " + height);
                captured.countDown();
            }

            @Override
            public void captureError(FingerprintSensorException e) {
                System.out.println("sensor capture error: " + e.getMessage());
            }
        });
        sensor.startCapture(0);
        device.presentFinger(new byte[512], print(256, 360), 256, 360);
        captured.await(10, TimeUnit.SECONDS);
        sensor.stopCapture(0);
        sensor.close(0);

        FingerprintScanner.setAttached(true);
        FpOperateCID4K operate = new FpOperateCID4K(context);
        System.out.println("CID4K open: " + operate.open());
        FingerprintScanner.placeFinger(print(256, 360), 256, 360);
        // Order 0 asks for the feature and the image, as FpOperate.captureFinger documents; only
        // quality and feature length are printed.
        fingerBean finger = operate.captureFinger(0);
        System.out.println("CID4K quality: " + finger.getQuality() + ", feature length: " + finger.getFpFeature().length);
        // Both arguments are the same array, so the printed score is what the backend gives for an
        // identical pair.
        System.out.println("CID4K score against itself: " + operate.compare(finger.getFpFeature(), finger.getFpFeature()));
        operate.close();
    }
}
