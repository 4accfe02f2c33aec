/*
 * Robolectric tests of FingerprintSensor against a SimulatedSensor, covering open and close over
 * all four transports, template and image reads, the capture thread pool, system options, device
 * commands, matching, enrollment, stale replies and firmware upgrade. Each open attaches a fresh
 * simulated device, which the device field then points at, builds the sensor from vid and pid
 * parameters and opens index 0. Fingers supplies a 512-byte template and a 40 by 300 image for
 * each seed, so equal seeds give identical data. Every sensor built is destroyed after the test.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.sensor.SimulatedSensor;
import testsupport.Fingers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTest {
    private static final int VID = 0x1B55;
    private static final int WIDTH = 40;
    private static final int HEIGHT = 300;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every sensor created, including ones whose open failed, so tearDown destroys them all
     * and no capture thread keeps running into the next test.
     */
    private final List<FingerprintSensor> opened = new ArrayList<FingerprintSensor>();
    private SimulatedSensor device;

    @After
    public void tearDown() {
        for (FingerprintSensor sensor : opened) {
            sensor.destroy();
        }
    }

    private FingerprintSensor create(TransportType type, int vid, int pid) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("param.key.vid", vid);
        params.put("param.key.pid", pid);
        // The map keys are the parameter names under which the sensor receives its vid and pid.
        FingerprintSensor sensor = new FingerprintSensor(context, type, params);
        opened.add(sensor);
        return sensor;
    }

    private FingerprintSensor open(TransportType type, int vid, int pid) throws FingerprintSensorException {
        device = SimulatedSensor.attach(context, type, vid, pid, "SN" + pid);
        // device is replaced on each call, so later present calls go to the most recently attached
        // device.
        FingerprintSensor sensor = create(type, vid, pid);
        sensor.open(0);
        return sensor;
    }

    private FingerprintSensor open() throws FingerprintSensorException {
        return open(TransportType.USB, VID, 0x0120);
    }

    private void present(int seed) {
        // Presents one finger, giving the device both its template and its image.
        device.presentFinger(Fingers.template(seed, 512), Fingers.pixels(WIDTH, HEIGHT, seed), WIDTH, HEIGHT);
    }

    private void presentLater(final int delayMs, final int... seeds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each seed waits out its own delay, so (100, 9, 9, 9) presents at about 100, 200
                // and 300 ms while the call under test is already waiting.
                for (int seed : seeds) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        // An interrupt ends the presenting early.
                        return;
                    }
                    present(seed);
                }
            }
        }).start();
    }

    @Test
    public void opensAndClosesOverEveryTransport() throws Exception {
        TransportType[] types = {TransportType.USB, TransportType.USBHID, TransportType.USBMCU, TransportType.USBSCSI};
        for (int i = 0; i < types.length; i++) {
            FingerprintSensor sensor = open(types[i], VID, 0x0200 + i);
            // Status 1 after open; the message names the transport that failed.
            assertEquals(types[i].name(), 1, sensor.getDeviceStatus(0));
            // open writes 48 to option -126 and 50 to option 80 on every transport.
            assertEquals(48, (int) device.getOption(-126));
            assertEquals(50, (int) device.getOption(80));
            sensor.close(0);
            assertTrue(sensor.isClosed());
        }
    }

    @Test
    public void nidfpSensorOpensOverMassStorageWithoutOptionWrites() throws Exception {
        // This pair is the one ToolUtils.isNIDFPSensor accepts, and for it open must leave options
        // -126 and 80 unwritten.
        FingerprintSensor sensor = open(TransportType.USB, 0x0400, 0xC35A);
        assertEquals(1, sensor.getDeviceStatus(0));
        assertNull(device.getOption(-126));
        assertNull(device.getOption(80));
        sensor.close(0);
    }

    @Test
    public void openWithoutMatchingDeviceThrows() {
        // Only pid 0x0300 is attached, while the sensor asks for 0x0301.
        SimulatedSensor.attach(context, TransportType.USB, VID, 0x0300, "other");
        try {
            create(TransportType.USB, VID, 0x0301).open(0);
            fail("opened a device that is not attached");
        } catch (FingerprintSensorException e) {
            // Compares only the code, -10001; the internal code is ignored.
            assertEquals(FingerprintSensorException.openFingerprintSensorFailed(0).getErrorCode(), e.getErrorCode());
        }
    }

    @Test
    public void acquiresTemplateAndImageOverEveryTransport() throws Exception {
        TransportType[] types = {TransportType.USB, TransportType.USBHID, TransportType.USBMCU, TransportType.USBSCSI};
        for (int i = 0; i < types.length; i++) {
            FingerprintSensor sensor = open(types[i], VID, 0x0400 + i);
            byte[] template = new byte[2048];
            // With no finger acquireTemplate returns 0 rather than throwing.
            assertEquals(0, sensor.acquireTemplate(0, template));
            present(3);
            assertEquals(types[i].name(), 512, sensor.acquireTemplate(0, template));
            assertEquals(512, sensor.getLastTempLen());
            assertArrayEquals(Fingers.template(3, 512), Arrays.copyOf(template, 512));
            // The finger is used up by the first read, so the next read gives 0 again.
            assertEquals(0, sensor.acquireTemplate(0, template));

            byte[] image = new byte[WIDTH * HEIGHT];
            int[] size = new int[2];
            // The last captured image survives the empty read: 40 * 300 = 12000 bytes, with size
            // filled as width then height.
            assertEquals(WIDTH * HEIGHT, sensor.retrieveLastImage(0, image, size));
            assertArrayEquals(Fingers.pixels(WIDTH, HEIGHT, 3), image);
            assertArrayEquals(new int[]{WIDTH, HEIGHT}, size);
            sensor.close(0);
        }
    }

    @Test
    public void retrieveLastImageWithoutCaptureGivesNothing() throws Exception {
        // Before any capture there is no image and the result is 0, even with a 16-byte buffer.
        assertEquals(0, open().retrieveLastImage(0, new byte[16], new int[2]));
    }

    /**
     * Latches of count 1 let a test wait for the first template or the first error; images are
     * kept as length, width and height.
     */
    private static class Listener implements FingerprintCaptureListener {
        final CountDownLatch extracted = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        final List<byte[]> templates = new ArrayList<byte[]>();
        final List<int[]> images = new ArrayList<int[]>();

        @Override
        public void extractOK(byte[] fpTemplate) {
            templates.add(fpTemplate);
            extracted.countDown();
        }

        @Override
        public void captureOK(byte[] fpImage, int width, int height) {
            images.add(new int[]{fpImage.length, width, height});
        }

        @Override
        public void captureError(FingerprintSensorException e) {
            failed.countDown();
        }
    }

    private static Listener startCapture(FingerprintSensor sensor, int mode) throws FingerprintSensorException {
        Listener listener = new Listener();
        // Listener and mode are set before startCapture, since starting with no listener fails.
        sensor.setFingerprintCaptureListener(0, listener);
        sensor.setFingerprintCaptureMode(0, mode);
        sensor.startCapture(0);
        return listener;
    }

    @Test
    public void captureThreadDeliversTemplateAndImage() throws Exception {
        FingerprintSensor sensor = open();
        Listener listener = startCapture(sensor, FingerprintCaptureListener.MODE_TEMPLATE_AND_IMAGE);
        present(5);
        // Waits up to five seconds for the first pass that found the finger.
        assertTrue(listener.extracted.await(5, TimeUnit.SECONDS));
        sensor.stopCapture(0);
        assertArrayEquals(Fingers.template(5, 512), listener.templates.get(0));
        // The same pass also delivered the 12000-byte image with its 40 by 300 size.
        assertArrayEquals(new int[]{WIDTH * HEIGHT, WIDTH, HEIGHT}, listener.images.get(0));
    }

    @Test
    public void templateModeDeliversNoImage() throws Exception {
        FingerprintSensor sensor = open();
        Listener listener = startCapture(sensor, FingerprintCaptureListener.MODE_TEMPLATE);
        present(5);
        assertTrue(listener.extracted.await(5, TimeUnit.SECONDS));
        sensor.stopCapture(0);
        // MODE_TEMPLATE skips the image read, so captureOK is never called.
        assertTrue(listener.images.isEmpty());
    }

    @Test
    public void captureErrorReachesTheListener() throws Exception {
        FingerprintSensor sensor = open();
        Listener listener = startCapture(sensor, FingerprintCaptureListener.MODE_TEMPLATE_AND_IMAGE);
        // Closing the sensor under the running thread makes its next read fail, and since capture
        // was not cancelled the error reaches captureError.
        sensor.close(0);
        assertTrue(listener.failed.await(5, TimeUnit.SECONDS));
        sensor.stopCapture(0);
    }

    @Test
    public void startCaptureWithoutListenerThrows() throws Exception {
        try {
            open().startCapture(0);
            fail("capture started without a listener");
        } catch (FingerprintSensorException e) {
            // No listener set for index 0 gives -10013.
            assertEquals(FingerprintSensorException.startCaptureThreadFailed().getErrorCode(), e.getErrorCode());
        }
    }

    @Test
    public void destroyStopsCaptureThreads() throws Exception {
        FingerprintSensor sensor = open();
        Listener listener = startCapture(sensor, FingerprintCaptureListener.MODE_TEMPLATE_AND_IMAGE);
        // destroy cancels the threads, so a finger presented afterwards is not extracted within
        // 500 ms.
        sensor.destroy();
        present(5);
        assertFalse(listener.extracted.await(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void systemOptionsReachTheSensor() throws Exception {
        FingerprintSensor sensor = open();
        sensor.setSysOption(0, (byte) 5, 77);
        int[] value = new int[1];
        // Option 5 reads back the 77 just written.
        sensor.getSysOption(0, (byte) 5, value);
        assertEquals(77, value[0]);
        sensor.saveSysOption(0);
        sensor.setTemplateFmt(0, 2);
        // setTemplateFmt stores its value in option 81 unchanged.
        assertEquals(2, (int) device.getOption(81));
        sensor.setUSBMode(0, 1);
        // USB modes 1 and 2 appear in option -89 as 49 and 50.
        assertEquals(49, (int) device.getOption(-89));
        sensor.setUSBMode(0, 2);
        assertEquals(50, (int) device.getOption(-89));
        sensor.setCaptureInterval(50);
        // An interval of 50 comes back as 100, while 300 is kept as is.
        assertEquals(100, sensor.getCaptureInterval());
        sensor.setCaptureInterval(300);
        assertEquals(300, sensor.getCaptureInterval());
    }

    @Test
    public void sleepWakeUpAndResetCommandsReachTheSensor() throws Exception {
        FingerprintSensor sensor = open();
        sensor.sleep(0);
        // (byte) 165 is -91; sleep leaves 49 in that option.
        assertEquals(49, (int) device.getOption((byte) 165));
        sensor.wakeUp(0);
        sensor.reset(0);
        sensor.rebootDevice(0);
        // The commands logged at positions 5 to 8 must be -104, -103, -48 and -48, in that order.
        assertEquals(Arrays.asList((byte) -104, (byte) -103, (byte) -48, (byte) -48), device.getCommands().subList(5, 9));
        sensor.close(0);
        sensor.rebootDeviceEx(0);
        // rebootDeviceEx still sends -48, logged at position 9, after the sensor was closed.
        assertEquals((byte) -48, (byte) device.getCommands().get(9));
    }

    @Test
    public void verifyByFeatureMatchesOnlyTheSameFinger() throws Exception {
        FingerprintSensor sensor = open();
        presentLater(200, 7);
        // Finger 7 shown after 200 ms matches within the 5000 ms limit, returning 1.
        assertEquals(1, sensor.verifyByFeature(0, Fingers.template(7, 512), 5000));
        presentLater(100, 8);
        // Finger 8 does not match the feature of finger 7, and the result is the negated no-match
        // flag.
        assertEquals(-SimulatedSensor.FLAG_NOT_MATCH, sensor.verifyByFeature(0, Fingers.template(7, 512), 600));
        assertEquals(1, sensor.uploadFeature(0, new byte[100]));
        // uploadFeature returns 1 here, yet the device records no uploaded feature.
        assertEquals(0, device.getUploadedCount());
        assertEquals(0, device.getUploadedFeatures().length);
    }

    @Test
    public void enrollByScanReportsEachCaptureAndTheFeatures() throws Exception {
        FingerprintSensor sensor = open();
        final List<Integer> captures = new ArrayList<Integer>();
        sensor.setNIDFPModuleListener(new NIDFPModuleListener() {
            @Override
            public void OnCapture(int nIndex) {
                captures.add(nIndex);
            }
        });
        byte[] features = new byte[2048];
        int[] size = new int[1];
        presentLater(100, 9, 9, 9);
        // Three presentations of one finger succeed, the listener hears 1, 2 and 3, and size[0]
        // gives the feature length, 512 here.
        assertTrue(sensor.enrollByScan(0, features, size));
        assertEquals(Arrays.asList(1, 2, 3), captures);
        assertArrayEquals(Fingers.template(9, 512), Arrays.copyOf(features, size[0]));

        presentLater(100, 9, 10, 9);
        // A different finger in the middle makes the enrollment fail.
        assertFalse(sensor.enrollByScan(0, features, size));
    }

    @Test
    public void lateRepliesToOtherCommandsAreSkipped() throws Exception {
        FingerprintSensor sensor = open();
        sensor.setSysOption(0, (byte) 5, 77);
        // Two stale replies to command -104 wait ahead of the next reply, and getSysOption must
        // pass over them to read 77.
        device.lateReply((byte) -104);
        device.lateReply((byte) -104);
        int[] value = new int[1];
        sensor.getSysOption(0, (byte) 5, value);
        assertEquals(77, value[0]);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    // Stale replies arrive during enrollment, before the three fingers shown 100
                    // ms apart.
                    device.lateReply((byte) -104);
                    device.lateReply((byte) -104);
                    for (int i = 0; i < 3; i++) {
                        present(9);
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        // Enrollment must still succeed despite the stale replies.
        assertTrue(sensor.enrollByScan(0, new byte[2048], new int[1]));
    }

    @Test
    public void upgradeSendsTheWholeFirmware() throws Exception {
        FingerprintSensor sensor = open();
        // 4996 bytes, two 2048-byte blocks plus 900, so the short tail must arrive too.
        byte[] firmware = Fingers.template(11, 2048 * 2 + 900);
        sensor.upgrade(0, firmware, firmware.length);
        // The device must hold the firmware byte for byte.
        assertArrayEquals(firmware, device.getFirmwareImage());
    }
}
