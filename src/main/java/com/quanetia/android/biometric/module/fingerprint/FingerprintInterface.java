/*
 * Operations a fingerprint sensor offers per device index: open and close, sleep and wake,
 * template and image reads, capture thread control, and the listener told of enrollment captures.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

public interface FingerprintInterface {
    void setNIDFPModuleListener(NIDFPModuleListener mListener);

    int getLastTempLen();

    void sleep(int nDevIndex);

    void wakeUp(int nDevIndex);

    void open(int nDevIndex) throws FingerprintSensorException;

    void close(int nDevIndex) throws FingerprintSensorException;

    /**
     * The capture pool passes a two-element array and reads the width from index 0 and the height
     * from index 1; the result is the image's byte count.
     */
    int retrieveLastImage(int nDevIndex, byte[] outBuffer, int[] imageAttributes) throws FingerprintSensorException;

    int acquireTemplate(int nDevIndex, byte[] outTemBuffer) throws FingerprintSensorException;

    void destroy();

    void setFingerprintCaptureListener(int nDevIndex, FingerprintCaptureListener listener);

    void setFingerprintCaptureMode(int nDevIndex, int captureMode);

    void startCapture(int nDevIndex) throws FingerprintSensorException;

    void stopCapture(int nDevIndex) throws FingerprintSensorException;
}
