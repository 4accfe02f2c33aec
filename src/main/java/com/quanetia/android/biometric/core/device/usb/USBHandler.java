/*
 * Wraps one Android USB connection, its interface and its two bulk endpoints, all supplied through
 * setters. control() sends a packet as a vendor OUT control transfer, read() and write() run bulk
 * transfers on the IN and OUT endpoints, and each returns the platform's result, or -1 when the
 * connection or endpoint it needs is unset. A static device index is shared by every instance in
 * the process. close() releases the interface and drops the connection, so transfers made after it
 * return -1.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One opened USB device: its endpoints, connection and interface. Command packets go out as
 * vendor control requests, replies come in on the bulk IN endpoint.
 */
public class USBHandler {
    /**
     * Host-to-device vendor request type, paired with REQUEST_SEND_PACKET in the three-argument
     * control().
     */
    private static final int REQUEST_TYPE_VENDOR_OUT = 0x40;
    private static final int REQUEST_SEND_PACKET = 0x01;
    /**
     * Static, so one value serves every handler; reset() puts it back to 0.
     */
    private static int sCurrentDeviceIndex = 0;

    private UsbEndpoint mInEndpoint = null;
    private UsbEndpoint mOutEndpoint = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbInterface mUsbInterface = null;
    private String mStrSerialNumber = "";
    /**
     * Holds vid, pid, fd, inPoint and outPoint in that order, all 0 until setUsbConnectionConfig
     * is called.
     */
    private int[] mConnectionConfig = new int[5];

    /**
     * The context is not kept.
     */
    public USBHandler(Context context) {
    }

    public static UsbManager getUsbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
        UsbManager usbManager = getUsbManager(context);
        // With no USB service the caller gets an empty map rather than null.
        return null == usbManager ? new HashMap<String, UsbDevice>() : usbManager.getDeviceList();
    }

    public static void setCurrentDeviceIndex(int index) {
        sCurrentDeviceIndex = index;
    }

    public static int getCurrentDeviceIndex() {
        return sCurrentDeviceIndex;
    }

    public static void reset() {
        sCurrentDeviceIndex = 0;
    }

    public void setInEndpoint(UsbEndpoint endpoint) {
        this.mInEndpoint = endpoint;
    }

    public UsbEndpoint getInEndpoint() {
        return this.mInEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint endpoint) {
        this.mOutEndpoint = endpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return this.mOutEndpoint;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection connection) {
        this.mUsbDeviceConnection = connection;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return this.mUsbDeviceConnection;
    }

    public void setUsbInterface(UsbInterface usbInterface) {
        this.mUsbInterface = usbInterface;
    }

    public void setStrSerialNumber(String serialNumber) {
        this.mStrSerialNumber = serialNumber;
    }

    public String getStrSerialNumber() {
        return this.mStrSerialNumber;
    }

    public void setUsbConnectionConfig(int vid, int pid, int fd, int inPoint, int outPoint) {
        // Replaces the array rather than writing into the old one.
        this.mConnectionConfig = new int[]{vid, pid, fd, inPoint, outPoint};
    }

    /**
     * Each out-array needs at least one element; only slot 0 is written.
     */
    public void getUsbConnectionConfig(int[] vid, int[] pid, int[] fd, int[] inPoint, int[] outPoint) {
        vid[0] = this.mConnectionConfig[0];
        pid[0] = this.mConnectionConfig[1];
        fd[0] = this.mConnectionConfig[2];
        inPoint[0] = this.mConnectionConfig[3];
        outPoint[0] = this.mConnectionConfig[4];
    }

    public int control(int requestType, int request, int value, int index, byte[] data, int length, int timeout) {
        if (null == this.mUsbDeviceConnection) {
            return -1;
        }
        // controlTransfer returns the number of bytes moved, or a negative value on failure.
        return this.mUsbDeviceConnection.controlTransfer(requestType, request, value, index, data, length, timeout);
    }

    /**
     * Sends one command packet.
     */
    public int control(byte[] buffer, int length, int timeout) {
        // Value and index are 0, e.g. a 12-byte packet goes out as control(0x40, 0x01, 0, 0,
        // buffer, 12, timeout).
        return control(REQUEST_TYPE_VENDOR_OUT, REQUEST_SEND_PACKET, 0, 0, buffer, length, timeout);
    }

    public int read(byte[] buffer, int length, int timeout) {
        return transfer(this.mInEndpoint, buffer, length, timeout);
    }

    public int write(byte[] buffer, int length, int timeout) {
        return transfer(this.mOutEndpoint, buffer, length, timeout);
    }

    /**
     * Used by read() and write() and by subclasses that pick their own endpoint; bulkTransfer
     * returns the bytes moved or a negative value.
     */
    protected int transfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (null == endpoint || null == this.mUsbDeviceConnection) {
            return -1;
        }
        return this.mUsbDeviceConnection.bulkTransfer(endpoint, buffer, length, timeout);
    }

    public void close() {
        if (null == this.mUsbDeviceConnection) {
            return;
        }
        // The interface is released only when one was set, and before the connection is closed.
        if (null != this.mUsbInterface) {
            this.mUsbDeviceConnection.releaseInterface(this.mUsbInterface);
        }
        this.mUsbDeviceConnection.close();
        // Set to null so that a second close() returns at once and later transfers return -1.
        this.mUsbDeviceConnection = null;
    }
}
