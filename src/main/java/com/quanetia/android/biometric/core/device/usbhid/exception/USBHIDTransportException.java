/*
 * Builds the HID transport's exceptions, one factory method per failure, each with a fixed message
 * naming USBHID and an error code counted down from BASE. The factories with no argument store 0
 * as the internal code, and the others store the value they are passed.
 */
package com.quanetia.android.biometric.core.device.usbhid.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBHIDTransportException extends BiometricTransportException {
    /**
     * BASE - 1 through BASE - 9 give -2001 for a failed init through -2009 for a failed free, in
     * the same order as the other transports' exception classes.
     */
    private static final int BASE = -2000;

    public USBHIDTransportException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }

    public static USBHIDTransportException initUSBDeviceFailed() {
        return new USBHIDTransportException("Init USBHID device failed", BASE - 1, 0);
    }

    public static USBHIDTransportException openInvalidUSBDevice() {
        return new USBHIDTransportException("Invalid USBHID device to open", BASE - 2, 0);
    }

    public static USBHIDTransportException openUSBDeviceFailed() {
        return new USBHIDTransportException("Open USBHID device failed", BASE - 3, 0);
    }

    public static USBHIDTransportException operateInvalidUSBDevice() {
        return new USBHIDTransportException("No open USBHID device to operate", BASE - 4, 0);
    }

    public static USBHIDTransportException invalidBufferLength() {
        return new USBHIDTransportException("Buffer is shorter than the length", BASE - 5, 0);
    }

    /**
     * e.g. an argument of -7 yields error code -2006 with internal code -7, which
     * getInternalErrorCode returns.
     */
    public static USBHIDTransportException controlUSBDeviceFailed(int internalErrorCode) {
        return new USBHIDTransportException("Control USBHID device failed", BASE - 6, internalErrorCode);
    }

    public static USBHIDTransportException writeUSBDeviceFailed(int internalErrorCode) {
        return new USBHIDTransportException("Write USBHID device failed", BASE - 7, internalErrorCode);
    }

    public static USBHIDTransportException closeUSBTransportException(int internalErrorCode) {
        return new USBHIDTransportException("Close USBHID device failed", BASE - 8, internalErrorCode);
    }

    public static USBHIDTransportException freeUSBDeviceFailed(int internalErrorCode) {
        return new USBHIDTransportException("Free USBHID device failed", BASE - 9, internalErrorCode);
    }
}
