package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

/**
 * Receives what the capture thread of a sensor index takes.
 */
public interface FingerprintCaptureListener {
    /**
     * These are the capture thread's modes. The first delivers the template and the image, the
     * second only the template.
     */
    int MODE_TEMPLATE_AND_IMAGE = 0;
    int MODE_TEMPLATE = 1;

    void extractOK(byte[] fpTemplate);

    void captureOK(byte[] fpImage, int width, int height);

    void captureError(FingerprintSensorException e);
}
