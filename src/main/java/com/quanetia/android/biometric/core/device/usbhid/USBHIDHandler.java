package com.quanetia.android.biometric.core.device.usbhid;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBHandler;

import java.util.Arrays;

/**
 * A HID device: packets go out as 64-byte output reports on the interrupt OUT endpoint, replies
 * come as 64-byte input reports on the interrupt IN endpoint.
 */
public class USBHIDHandler extends USBHandler {
    private static final int REPORT_SIZE = 64;

    public USBHIDHandler(Context context) {
        super(context);
    }

    @Override
    public int control(byte[] buffer, int length, int timeout) {
        // A HID device takes command packets as ordinary output reports, not control transfers.
        return write(buffer, length, timeout);
    }

    /**
     * Sends the bytes in zero-padded reports; returns the bytes sent or the failing result.
     */
    @Override
    public int write(byte[] buffer, int length, int timeout) {
        for (int offset = 0; offset < length; offset += REPORT_SIZE) {
            // copyOfRange pads with zeros past the buffer's end, so the final report is always a
            // full 64 bytes.
            byte[] report = Arrays.copyOfRange(buffer, offset, offset + REPORT_SIZE);
            if (offset + REPORT_SIZE > length) {
                // Clears the bytes beyond length. For example, length 100 sends reports at offsets
                // 0 and 64, and bytes 36 to 63 of the second report are zero.
                Arrays.fill(report, length - offset, REPORT_SIZE, (byte) 0);
            }
            int ret = transfer(getOutEndpoint(), report, REPORT_SIZE, timeout);
            if (ret < 0) {
                return ret;
            }
        }
        // Returns length, not 64 times the report count. A length of 0 sends nothing and returns
        // 0.
        return length;
    }
}
