/*
 * Builds sensor failures from a fixed set of factory methods, each with its own message and a
 * negative code from -10001 to -10015. Callers tell failures apart by getErrorCode, while
 * getInternalErrorCode carries the lower-level code when the factory takes one.
 */
package com.quanetia.android.biometric.module.fingerprint.exception;

/**
 * Raised by FingerprintSensor. The error code names what failed; the internal error code carries
 * the transport's or the device's own code, or 0.
 */
public class FingerprintSensorException extends Exception {
    private final int errorCode;
    private final int internalErrorCode;

    /**
     * Stores both codes unchanged; nothing here checks that they fall in the factory range.
     */
    public FingerprintSensorException(String message, int errorCode, int internalErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getInternalErrorCode() {
        return this.internalErrorCode;
    }

    /**
     * The code is fixed per factory, so two exceptions from one factory compare equal by
     * getErrorCode whatever internal code each holds; the tests rely on this, e.g.
     * openFingerprintSensorFailed(0) gives -10001 as the value to compare with.
     */
    public static FingerprintSensorException openFingerprintSensorFailed(int internalErrorCode) {
        return new FingerprintSensorException("Open fingerprint sensor failed", -10001, internalErrorCode);
    }

    public static FingerprintSensorException closeFingerprintSensorFailed(int internalErrorCode) {
        return new FingerprintSensorException("Close fingerprint sensor failed", -10002, internalErrorCode);
    }

    public static FingerprintSensorException readFingerprintDataFailed(int internalErrorCode) {
        return new FingerprintSensorException("Read fingerprint data failed", -10003, internalErrorCode);
    }

    /**
     * Factories without a parameter store 0 as internal code, so getInternalErrorCode adds nothing
     * for them.
     */
    public static FingerprintSensorException invalidFingerprintData() {
        return new FingerprintSensorException("Invalid fingerprint data", -10004, 0);
    }

    public static FingerprintSensorException bufferNotEnoughWhenReadData() {
        return new FingerprintSensorException("Buffer not enough when reading data", -10005, 0);
    }

    public static FingerprintSensorException responseDataFailed(int internalErrorCode) {
        return new FingerprintSensorException("Response data failed", -10006, internalErrorCode);
    }

    public static FingerprintSensorException operationTimeout() {
        return new FingerprintSensorException("Operation timeout", -10007, 0);
    }

    public static FingerprintSensorException captureFingerprintImageFailed(int internalErrorCode) {
        return new FingerprintSensorException("Capture fingerprint image failed", -10008, internalErrorCode);
    }

    public static FingerprintSensorException controlFingerprintDeviceFailed(int internalErrorCode) {
        return new FingerprintSensorException("Control fingerprint device failed", -10009, internalErrorCode);
    }

    public static FingerprintSensorException cancelOperationFailed(int internalErrorCode) {
        return new FingerprintSensorException("Operation failed", -10010, internalErrorCode);
    }

    public static FingerprintSensorException invalidFingerprintImage() {
        return new FingerprintSensorException("Invalid fingerprint image", -10011, 0);
    }

    public static FingerprintSensorException retrieveFingerprintTemplateFailed(int internalErrorCode) {
        return new FingerprintSensorException("Retrieve fingerprint template failed", -10012, internalErrorCode);
    }

    /**
     * Capture thread failures; starting capture with no listener set gives -10013, as the sensor
     * test expects.
     */
    public static FingerprintSensorException startCaptureThreadFailed() {
        return new FingerprintSensorException("Start capture thread failed", -10013, 0);
    }

    public static FingerprintSensorException stopCaptureThreadFailed() {
        return new FingerprintSensorException("Stop capture thread failed", -10014, 0);
    }

    public static FingerprintSensorException clearLastFPBuffer() {
        return new FingerprintSensorException("Clear last fingerprint buffer failed", -10015, 0);
    }
}
