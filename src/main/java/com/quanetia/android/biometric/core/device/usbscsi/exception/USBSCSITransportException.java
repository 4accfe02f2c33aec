/*
 * Builds the SCSI transport's exceptions, one factory method per failure, each with a fixed
 * message naming USBSCSI and an error code counted down from BASE. The factories with no argument
 * store 0 as the internal code, and the others store the value they are passed.
 */
package com.quanetia.android.biometric.core.device.usbscsi.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBSCSITransportException extends BiometricTransportException {
    /**
     * BASE - 1 through BASE - 9 give -4001 for a failed init through -4009 for a failed free, in
     * the same order as the other transports' exception classes.
     */
    private static final int BASE = -4000;

    public USBSCSITransportException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }

    public static USBSCSITransportException initUSBDeviceFailed() {
        return new USBSCSITransportException("Init USBSCSI device failed", BASE - 1, 0);
    }

    public static USBSCSITransportException openInvalidUSBDevice() {
        return new USBSCSITransportException("Invalid USBSCSI device to open", BASE - 2, 0);
    }

    public static USBSCSITransportException openUSBDeviceFailed() {
        return new USBSCSITransportException("Open USBSCSI device failed", BASE - 3, 0);
    }

    public static USBSCSITransportException operateInvalidUSBDevice() {
        return new USBSCSITransportException("No open USBSCSI device to operate", BASE - 4, 0);
    }

    public static USBSCSITransportException invalidBufferLength() {
        return new USBSCSITransportException("Buffer is shorter than the length", BASE - 5, 0);
    }

    public static USBSCSITransportException controlUSBDeviceFailed(int internalErrorCode) {
        return new USBSCSITransportException("Control USBSCSI device failed", BASE - 6, internalErrorCode);
    }

    /**
     * e.g. an argument of -1 yields error code -4007 with internal code -1, which
     * getInternalErrorCode returns.
     */
    public static USBSCSITransportException writeUSBDeviceFailed(int internalErrorCode) {
        return new USBSCSITransportException("Write USBSCSI device failed", BASE - 7, internalErrorCode);
    }

    public static USBSCSITransportException closeUSBTransportException(int internalErrorCode) {
        return new USBSCSITransportException("Close USBSCSI device failed", BASE - 8, internalErrorCode);
    }

    public static USBSCSITransportException freeUSBDeviceFailed(int internalErrorCode) {
        return new USBSCSITransportException("Free USBSCSI device failed", BASE - 9, internalErrorCode);
    }
}
