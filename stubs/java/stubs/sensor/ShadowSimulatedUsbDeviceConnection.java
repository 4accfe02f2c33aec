/*
 * Routes a connection's transfers to the SimulatedSensor registered under the device name, which
 * is read by reflection from the real object; closed connections or unknown devices give -1.
 */
package stubs.sensor;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

/**
 * Robolectric shadow of UsbDeviceConnection (a stand-in, not part of the library): routes the
 * transfers of a connection to the simulated sensor whose device it was opened on. A connection
 * to any other device, or a closed one, fails its transfers.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSimulatedUsbDeviceConnection {
    private static int sNextFd = 100;

    @RealObject
    private UsbDeviceConnection realConnection;
    private int fd = 0;
    private boolean closed = false;

    private SimulatedSensor sensor() {
        try {
            Field field = UsbDeviceConnection.class.getDeclaredField("mDevice");
            field.setAccessible(true);
            UsbDevice device = (UsbDevice) field.get(realConnection);
            return closed || null == device ? null : SimulatedSensor.find(device.getDeviceName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        SimulatedSensor sensor = sensor();
        return null == sensor ? -1 : sensor.controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimulatedSensor sensor = sensor();
        return null == sensor ? -1 : sensor.bulkTransfer(endpoint, buffer, offset, length);
    }

    /**
     * Android returns the connection's native descriptor, but this hands out made-up numbers from
     * 100 up, one per connection.
     */
    @Implementation
    protected int getFileDescriptor() {
        synchronized (ShadowSimulatedUsbDeviceConnection.class) {
            if (0 == fd) {
                fd = sNextFd++;
            }
            return fd;
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
