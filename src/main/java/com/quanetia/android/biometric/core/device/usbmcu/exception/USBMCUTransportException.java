/*
 * Builds the MCU transport's exceptions, one factory method per failure, each with a fixed message
 * naming USBMCU and an error code counted down from BASE. The factories with no argument store 0
 * as the internal code, and the others store the value they are passed.
 */
package com.quanetia.android.biometric.core.device.usbmcu.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBMCUTransportException extends BiometricTransportException {
    /**
     * BASE - 1 through BASE - 9 give -3001 for a failed init through -3009 for a failed free, in
     * the same order as the other transports' exception classes.
     */
    private static final int BASE = -3000;

    public USBMCUTransportException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }

    public static USBMCUTransportException initUSBDeviceFailed() {
        return new USBMCUTransportException("Init USBMCU device failed", BASE - 1, 0);
    }

    public static USBMCUTransportException openInvalidUSBDevice() {
        return new USBMCUTransportException("Invalid USBMCU device to open", BASE - 2, 0);
    }

    public static USBMCUTransportException openUSBDeviceFailed() {
        return new USBMCUTransportException("Open USBMCU device failed", BASE - 3, 0);
    }

    public static USBMCUTransportException operateInvalidUSBDevice() {
        return new USBMCUTransportException("No open USBMCU device to operate", BASE - 4, 0);
    }

    public static USBMCUTransportException invalidBufferLength() {
        return new USBMCUTransportException("Buffer is shorter than the length", BASE - 5, 0);
    }

    /**
     * e.g. an argument of -1 yields error code -3006 with internal code -1, which
     * getInternalErrorCode returns.
     */
    public static USBMCUTransportException controlUSBDeviceFailed(int internalErrorCode) {
        return new USBMCUTransportException("Control USBMCU device failed", BASE - 6, internalErrorCode);
    }

    public static USBMCUTransportException writeUSBDeviceFailed(int internalErrorCode) {
        return new USBMCUTransportException("Write USBMCU device failed", BASE - 7, internalErrorCode);
    }

    public static USBMCUTransportException closeUSBTransportException(int internalErrorCode) {
        return new USBMCUTransportException("Close USBMCU device failed", BASE - 8, internalErrorCode);
    }

    public static USBMCUTransportException freeUSBDeviceFailed(int internalErrorCode) {
        return new USBMCUTransportException("Free USBMCU device failed", BASE - 9, internalErrorCode);
    }
}
