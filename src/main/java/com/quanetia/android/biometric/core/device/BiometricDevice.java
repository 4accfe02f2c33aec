/*
 * Picks the transport for a device from its TransportType and hands it the configuration map in
 * the constructor. USBHID, USBMCU and USBSCSI each get their own transport, while every other
 * value, USB and SERIALPORT alike, falls through to the plain USB transport.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbhid.USBHIDTransportDevice;
import com.quanetia.android.biometric.core.device.usbmcu.USBMCUTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;

import java.util.Map;

/**
 * A device reached through one transport, chosen by its type.
 */
public class BiometricDevice {
    /**
     * Not taken anywhere in this class; it is protected so that subclasses can synchronize on it.
     */
    protected final Object deviceLock = new Object();
    protected TransportDevice transportDevice;

    public BiometricDevice(Context context, TransportType type, Map<String, Object> configurationMap) {
        switch (type) {
            case USBHID:
                this.transportDevice = new USBHIDTransportDevice(context);
                break;
            case USBMCU:
                this.transportDevice = new USBMCUTransportDevice(context);
                break;
            case USBSCSI:
                this.transportDevice = new USBSCSITransportDevice(context);
                break;
            default:
                this.transportDevice = new USBTransportDevice(context);
                break;
        }
        // The map is passed by reference, so entries the caller adds later are still visible to
        // the transport.
        this.transportDevice.setParameters(configurationMap);
    }
}
