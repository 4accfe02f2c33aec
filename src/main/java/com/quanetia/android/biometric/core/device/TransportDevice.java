/*
 * Declares what every transport offers, with most operations addressed by a device index: init and
 * open, raw transfers through control, controlEx, read and write, reset and reset2, and close,
 * free and destroy. The context and parameters are kept for subclasses to use, and parameters
 * stays null until setParameters is called. Two methods have bodies here, and both do nothing
 * useful unless overridden: SetConfigUsb reports false and getUsbConnectionConfig leaves its
 * arrays untouched.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.Map;

/**
 * Base of the transports that carry the sensor's packets. The parameters map holds the
 * "param.key.vid" and "param.key.pid" Integers that init() filters the attached devices by.
 */
public abstract class TransportDevice {
    protected Context context;
    protected Map<String, Object> parameters;

    public TransportDevice(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public abstract int init() throws BiometricTransportException;

    public abstract void open(Object object) throws BiometricTransportException;

    public abstract void open(int index) throws BiometricTransportException;

    public abstract void control(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;

    public abstract void controlEx(int index, int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout) throws BiometricTransportException;

    public abstract int read(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;

    public abstract void write(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;

    public abstract void close(int index) throws BiometricTransportException;

    public abstract void free(int index) throws BiometricTransportException;

    public abstract void destroy();

    public abstract TransportType getType();

    public abstract boolean isConnectExcepted();

    public abstract Object getConnectionService();

    public abstract void setCtlRetryFlag(boolean bFlag);

    public abstract String getSerialNumber(int index);

    public abstract void reset(int index) throws BiometricTransportException;

    public abstract void reset2(int index) throws BiometricTransportException;

    /**
     * Only the plain USB transport has a serial bridge to configure.
     */
    public boolean SetConfigUsb(int index, int baudRate) {
        // False for every transport that does not override it.
        return false;
    }

    /**
     * Leaves each out-array as given; USBHandler's method of the same name writes slot 0 of each.
     */
    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fd, int[] inPoint, int[] outPoint) {
    }
}
