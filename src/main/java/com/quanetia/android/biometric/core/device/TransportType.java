/*
 * The ways a device can be reached; BiometricDevice maps each one to a transport class.
 */
package com.quanetia.android.biometric.core.device;

public enum TransportType {
    USB,
    USBHID,
    USBMCU,
    USBSCSI,
    SERIALPORT
}
