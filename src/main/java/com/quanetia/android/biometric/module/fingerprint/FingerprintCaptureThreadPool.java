/*
 * Keeps a process-wide registry of capture threads keyed by sensor object identity and index, so
 * each pair has at most one registered thread. start, destroy and the lookup share the class lock,
 * while cancel waits for the thread outside that lock. Each thread reads its listener from the
 * sensor's listener map on every pass, so a listener set or replaced while capture runs is used
 * from the next pass on.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One capture thread per sensor and index. Each pass takes the template, then in
 * MODE_TEMPLATE_AND_IMAGE the image, hands them to the listener and sleeps the capture interval.
 */
public class FingerprintCaptureThreadPool {
    /**
     * Entries stay after their thread ends; start replaces a finished or cancelled entry, and only
     * destroy empties the list.
     */
    private static final List<CaptureThread> threadList = new ArrayList<CaptureThread>();

    /**
     * Matches the sensor by reference, not equals; when no entry exists it registers a new,
     * unstarted thread, so cancel or setCaptureMode on an unknown pair also adds one.
     */
    private static synchronized CaptureThread obtain(FingerprintSensor sensor, int index) {
        for (CaptureThread thread : threadList) {
            if (thread.sensor == sensor && thread.index == index) {
                return thread;
            }
        }
        CaptureThread thread = new CaptureThread(sensor, index);
        threadList.add(thread);
        return thread;
    }

    public static synchronized void start(FingerprintSensor sensor, int index) {
        CaptureThread thread = obtain(sensor, index);
        // A running thread that has not been cancelled is left alone, so a repeated start does
        // nothing.
        if (thread.isAlive() && !thread.cancelled) {
            return;
        }
        // A Java Thread can be started only once, so a finished thread, or one cancelled but
        // perhaps still ending, is swapped for a fresh one that keeps its capture mode; the old
        // thread is no longer tracked.
        if (thread.getState() != Thread.State.NEW || thread.cancelled) {
            threadList.remove(thread);
            CaptureThread next = obtain(sensor, index);
            next.captureMode = thread.captureMode;
            thread = next;
        }
        thread.start();
    }

    /**
     * Stops the thread and waits for it to end.
     */
    public static void cancel(FingerprintSensor sensor, int index) {
        // Not synchronized, so the join below does not hold the class lock; cancelled stays set on
        // the entry, so the next start builds a new thread.
        CaptureThread thread = obtain(sensor, index);
        thread.cancel();
        try {
            if (thread.isAlive()) {
                // Waits with no time limit, so cancel returns only after the thread's current pass
                // and device call are done.
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void setCaptureMode(FingerprintSensor sensor, int index, int mode) {
        obtain(sensor, index).captureMode = mode;
    }

    /**
     * Stops every thread without waiting, since the caller may hold the device lock they need.
     */
    public static synchronized void destroy() {
        for (CaptureThread thread : threadList) {
            thread.cancel();
        }
        threadList.clear();
    }

    private static class CaptureThread extends Thread {
        private final FingerprintSensor sensor;
        private final int index;
        /**
         * Volatile because setCaptureMode writes it from other threads while run reads it on each
         * pass.
         */
        private volatile int captureMode = FingerprintCaptureListener.MODE_TEMPLATE_AND_IMAGE;
        private volatile boolean cancelled = false;
        /**
         * Reused on every pass; listeners receive exact-length copies, so an array they keep is
         * not changed by later passes.
         */
        private final byte[] mTemplate = new byte[16384];
        private final byte[] mImage = new byte[131072];

        CaptureThread(FingerprintSensor sensor, int index) {
            this.sensor = sensor;
            this.index = index;
        }

        void cancel() {
            this.cancelled = true;
            // The interrupt cuts short the sleep between passes, and because cancelled is set
            // first the loop test then ends the run.
            interrupt();
        }

        @Override
        public void run() {
            LogHelper.d("Fingerprint capture thread " + index + " started");
            while (!cancelled) {
                FingerprintCaptureListener listener = sensor.getFingerprintCaptureListenerList()
                        .get(FingerprintSensor.KEY_CAPTURE_LISTENER_PREFIX + index);
                try {
                    int nLen = sensor.acquireTemplate(index, mTemplate);
                    // A length of 0 means no template this pass; with no listener registered a
                    // template is still taken but dropped.
                    if (nLen > 0 && null != listener) {
                        listener.extractOK(Arrays.copyOf(mTemplate, nLen));
                        if (FingerprintCaptureListener.MODE_TEMPLATE_AND_IMAGE == captureMode) {
                            // Filled by retrieveLastImage as width then height and passed on to
                            // captureOK in that order.
                            int[] attributes = new int[2];
                            int nImgLen = sensor.retrieveLastImage(index, mImage, attributes);
                            if (nImgLen > 0) {
                                listener.captureOK(Arrays.copyOf(mImage, nImgLen), attributes[0], attributes[1]);
                            }
                        }
                    }
                } catch (FingerprintSensorException e) {
                    // Errors that surface after cancel are not reported to the listener.
                    if (!cancelled && null != listener) {
                        listener.captureError(e);
                    }
                }
                try {
                    Thread.sleep(sensor.getCaptureInterval());
                } catch (InterruptedException e) {
                    LogHelper.d("Fingerprint capture thread " + index + " interrupted");
                }
            }
            LogHelper.d("Fingerprint capture thread " + index + " stopped");
        }
    }
}
