/*
 * Holds what was learned about an opened device: its name, vendor and product IDs, file
 * descriptor, bus number, device address, endpoints and connection. Each value is set through a
 * setter and read back through a getter. Everything starts empty, zero or null, and the two
 * endpoint-address getters give 0 while their endpoint is unset instead of throwing. The name and
 * the connection are stored but have no getter here.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * What a transport learned when it opened its device, kept for the port reset.
 */
public class ZKUSBHOSTAPIService {
    private String mDeviceName = "";
    private int mVendorID = 0;
    private int mProductID = 0;
    private int mFD = 0;
    private int mBusNum = 0;
    private int mDevAddr = 0;
    private UsbEndpoint mInEndpoint = null;
    private UsbEndpoint mOutEndpoint = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    /**
     * Sets all five numbers at once, in the order vid, pid, fd, busNum, devAddr.
     */
    public void setUSBInfo(int vid, int pid, int fd, int busNum, int devAddr) {
        this.mVendorID = vid;
        this.mProductID = pid;
        this.mFD = fd;
        this.mBusNum = busNum;
        this.mDevAddr = devAddr;
    }

    public void setInEndpoint(UsbEndpoint endpoint) {
        this.mInEndpoint = endpoint;
    }

    public void setOutEndpoint(UsbEndpoint endpoint) {
        this.mOutEndpoint = endpoint;
    }

    public void setUSBDevConn(UsbDeviceConnection connection) {
        this.mUsbDeviceConnection = connection;
    }

    public int getVendorID() {
        return this.mVendorID;
    }

    public int getProductID() {
        return this.mProductID;
    }

    public int getFD() {
        return this.mFD;
    }

    public int getBusNum() {
        return this.mBusNum;
    }

    public int getDevAddr() {
        return this.mDevAddr;
    }

    public int getInEndPointAddr() {
        // getAddress() includes the direction bit, e.g. 0x81 for IN endpoint 1.
        return null == this.mInEndpoint ? 0 : this.mInEndpoint.getAddress();
    }

    public int getOutEndPointAddr() {
        return null == this.mOutEndpoint ? 0 : this.mOutEndpoint.getAddress();
    }
}
