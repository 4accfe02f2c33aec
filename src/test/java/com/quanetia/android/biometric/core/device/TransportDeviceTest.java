/*
 * Robolectric tests that drive each TransportDevice implementation, USB, MCU, HID and SCSI,
 * against a SimulatedSensor attached under vendor 0x2A11. Each test opens index 0, sends a
 * head-only command packet with no timeout, runs transport-specific calls, then closes and frees
 * the handler and checks that a later read fails.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbhid.USBHIDTransportDevice;
import com.quanetia.android.biometric.core.device.usbmcu.USBMCUTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.sensor.SimulatedSensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TransportDeviceTest {
    private static final int VID = 0x2A11;
    private final Context context = RuntimeEnvironment.getApplication();
    private SimulatedSensor device;

    private TransportDevice open(TransportDevice transport, int pid) throws BiometricTransportException {
        // The serial is "SN-" plus the pid in decimal, so pid 0x10 gives "SN-16".
        device = SimulatedSensor.attach(context, transport.getType(), VID, pid, "SN-" + pid);
        return reopen(transport, pid);
    }

    private static TransportDevice reopen(TransportDevice transport, int pid) throws BiometricTransportException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("param.key.vid", VID);
        params.put("param.key.pid", pid);
        transport.setParameters(params);
        // Passes vid and pid under the same keys the sensor test uses; init must return 1 before
        // open(0) is called.
        assertEquals(1, transport.init());
        transport.open(0);
        return transport;
    }

    /** A command sent with timeout 0 reaches the sensor, and its reply is read into a short buffer. */
    private static void assertCommandWithoutTimeoutIsAnswered(TransportDevice transport) throws BiometricTransportException {
        FingerprintData data = new FingerprintData(new byte[64]);
        data.init();
        data.setCommand((byte) -104);
        // With no payload the packet is the 13-byte head alone.
        byte[] packet = new byte[data.getPacketLength()];
        data.packetData(packet);
        transport.control(0, packet, packet.length, 0);
        // Asks for 8 bytes with a 500 ms timeout and must get exactly 8.
        assertEquals(8, transport.read(0, new byte[8], 8, 500));
    }

    @Test
    public void usbTransportUsedDirectly() throws Exception {
        TransportDevice transport = open(new USBTransportDevice(context), 0x10);
        assertEquals("SN-16", transport.getSerialNumber(0));
        assertTrue(transport.SetConfigUsb(0, 9600));
        // SetConfigUsb at 9600 must leave this exact vendor request, as the simulated device
        // records it.
        assertArrayEquals(new int[]{0xA1, 0xC39C, 0xB28A}, device.getLastVendorRequest());

        int[] vid = new int[1], pid = new int[1], fd = new int[1], in = new int[1], out = new int[1];
        transport.getUsbConnectionConfig(0, vid, pid, fd, in, out);
        // vid and pid come back as set, with endpoint 0x81 for in and 0x02 for out; fd only has to
        // be positive.
        assertArrayEquals(new int[]{VID, 0x10, 0x81, 0x02}, new int[]{vid[0], pid[0], in[0], out[0]});
        assertTrue(fd[0] > 0);

        assertCommandWithoutTimeoutIsAnswered(transport);
        transport.setCtlRetryFlag(true);
        long start = System.currentTimeMillis();
        // With the retry flag on, this control call with a null buffer and a 2000 ms timeout must
        // still return within one second.
        transport.controlEx(0, 0x40, 0xF0, 0, 0x30, null, 0, 2000);
        assertTrue(System.currentTimeMillis() - start < 1000);
        transport.reset(0);
        assertEquals(1, device.getResetCount());
        transport.close(0);
        // After close and free, index 0 has no handler left.
        transport.free(0);
        assertNoHandler(transport);
    }

    @Test
    public void mcuTransportWithoutContextUsesTheApplication() throws Exception {
        // A null context must still work, the transport taking the running application instead.
        TransportDevice transport = open(new USBMCUTransportDevice(null), 0x11);
        assertEquals("SN-17", transport.getSerialNumber(0));
        assertCommandWithoutTimeoutIsAnswered(transport);
        // destroy must leave the transport reusable: reopen inits and opens it again.
        transport.destroy();
        reopen(transport, 0x11);
        transport.close(0);
        transport.free(0);
        assertNoHandler(transport);
    }

    private static void assertNoHandler(TransportDevice transport) {
        try {
            transport.read(0, new byte[64], 64, 100);
            fail("read went to a freed handler");
        } catch (BiometricTransportException e) {
            // Java's remainder keeps the sign, so any code ending in -4, such as -1004 or -2004,
            // passes.
            assertEquals(-4, e.getErrorCode() % 1000);
        }
    }

    @Test
    public void reset2OnHidAndScsiSendsTheVendorRequest() throws Exception {
        TransportDevice[] transports = {new USBHIDTransportDevice(context), new USBSCSITransportDevice(context)};
        for (int i = 0; i < transports.length; i++) {
            // pids 0x20 and 0x21, so the serials read back are SN-32 and SN-33.
            TransportDevice transport = open(transports[i], 0x20 + i);
            assertEquals("SN-" + (0x20 + i), transport.getSerialNumber(0));
            assertCommandWithoutTimeoutIsAnswered(transport);
            transport.reset2(0);
            // reset2 must leave this same vendor request on both transports.
            assertArrayEquals(new int[]{0xF0, 0, 0x30}, device.getLastVendorRequest());
            transport.close(0);
            transport.free(0);
            assertNoHandler(transport);
        }
    }
}
