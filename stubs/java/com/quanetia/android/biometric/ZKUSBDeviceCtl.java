package com.quanetia.android.biometric;

import stubs.sensor.SimulatedSensor;

/**
 * Stand-in for the native USB port reset, which Android's Java API cannot do (not the library's
 * code): it resets the simulated sensor found by bus and device number.
 */
public class ZKUSBDeviceCtl {

    /**
     * Returns 0 when the device was reset, -1 when none is at that bus and address.
     */
    public static int resetDevice(int vid, int pid, int fd, int busnum, int devaddr, int inEp, int outEp) {
        SimulatedSensor sensor = SimulatedSensor.findByAddress(busnum, devaddr);
        if (null == sensor) {
            return -1;
        }
        sensor.reset();
        return 0;
    }
}
