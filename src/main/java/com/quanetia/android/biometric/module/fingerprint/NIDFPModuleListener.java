package com.quanetia.android.biometric.module.fingerprint;

/**
 * Told of each finger taken during enrollByScan, counting from 1.
 */
public interface NIDFPModuleListener {
    /**
     * In the tests, a three-scan enrollment calls this with 1, 2 and 3.
     */
    void OnCapture(int nIndex);
}
