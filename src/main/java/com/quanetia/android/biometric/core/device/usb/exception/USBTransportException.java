/*
 * Builds the USB transport's exceptions, one factory method per failure, each with a fixed message
 * and an error code counted down from BASE. The first five factories pass 0 as the internal code,
 * and the last four pass on the code their caller supplies.
 */
package com.quanetia.android.biometric.core.device.usb.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBTransportException extends BiometricTransportException {
    /**
     * Codes run from BASE - 1 = -1001 for a failed init to BASE - 9 = -1009 for a failed free; the
     * other transports use -2000, -3000 and -4000 the same way, so the thousands digit tells which
     * transport raised it.
     */
    private static final int BASE = -1000;

    public USBTransportException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }

    public static USBTransportException initUSBDeviceFailed() {
        return new USBTransportException("Init USB device failed", BASE - 1, 0);
    }

    public static USBTransportException openInvalidUSBDevice() {
        return new USBTransportException("Invalid USB device to open", BASE - 2, 0);
    }

    public static USBTransportException openUSBDeviceFailed() {
        return new USBTransportException("Open USB device failed", BASE - 3, 0);
    }

    public static USBTransportException operateInvalidUSBDevice() {
        return new USBTransportException("No open USB device to operate", BASE - 4, 0);
    }

    public static USBTransportException invalidBufferLength() {
        return new USBTransportException("Buffer is shorter than the length", BASE - 5, 0);
    }

    /**
     * The argument is kept as given, e.g. passing -1 yields error code -1006 with internal code
     * -1.
     */
    public static USBTransportException controlUSBDeviceFailed(int internalErrorCode) {
        return new USBTransportException("Control USB device failed", BASE - 6, internalErrorCode);
    }

    public static USBTransportException writeUSBDeviceFailed(int internalErrorCode) {
        return new USBTransportException("Write USB device failed", BASE - 7, internalErrorCode);
    }

    public static USBTransportException closeUSBTransportException(int internalErrorCode) {
        return new USBTransportException("Close USB device failed", BASE - 8, internalErrorCode);
    }

    public static USBTransportException freeUSBDeviceFailed(int internalErrorCode) {
        return new USBTransportException("Free USB device failed", BASE - 9, internalErrorCode);
    }
}
