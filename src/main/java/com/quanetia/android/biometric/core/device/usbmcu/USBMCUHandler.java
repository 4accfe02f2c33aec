/*
 * Keeps arrays of IN and OUT endpoints and copies slot 0 of each into the single endpoints the
 * base class transfers on, so read() and write() always use slot 0. Both arrays start empty.
 */
package com.quanetia.android.biometric.core.device.usbmcu;

import android.content.Context;
import android.hardware.usb.UsbEndpoint;

import com.quanetia.android.biometric.core.device.usb.USBHandler;

/**
 * An MCU device with slots of bulk endpoints; slot 0 of each direction carries the transfers.
 */
public class USBMCUHandler extends USBHandler {
    private UsbEndpoint[] mInEndpoints = new UsbEndpoint[0];
    private UsbEndpoint[] mOutEndpoints = new UsbEndpoint[0];

    public USBMCUHandler(Context context) {
        super(context);
    }

    /**
     * An empty array sets the base IN endpoint to null, after which read() returns -1.
     */
    public void setInEndpoint(UsbEndpoint[] endpoints) {
        this.mInEndpoints = endpoints;
        setInEndpoint(getInEndpoint(0));
    }

    public UsbEndpoint getInEndpoint(int index) {
        // An index past the end gives null rather than an exception.
        return index < this.mInEndpoints.length ? this.mInEndpoints[index] : null;
    }

    public void setOutEndpoint(UsbEndpoint[] endpoints) {
        this.mOutEndpoints = endpoints;
        setOutEndpoint(getOutEndpoint(0));
    }

    public UsbEndpoint getOutEndpoint(int index) {
        return index < this.mOutEndpoints.length ? this.mOutEndpoints[index] : null;
    }
}
