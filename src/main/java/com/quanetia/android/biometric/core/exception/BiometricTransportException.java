package com.quanetia.android.biometric.core.exception;

/**
 * Raised by a transport. The error code names what failed; the internal error code is what the
 * underlying call returned, or 0.
 */
public class BiometricTransportException extends Exception {
    /**
     * For example, the USB transport's controlUSBDeviceFailed(-1) gives error code -1006 and
     * internal code -1.
     */
    private final int errorCode;
    private final int internalErrorCode;

    public BiometricTransportException(String message, int errorCode, int internalErrorCode) {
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
}
