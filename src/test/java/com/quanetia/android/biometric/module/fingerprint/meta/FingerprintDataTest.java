/*
 * Tests the packet format by filling a FingerprintData, packing it into bytes and unpacking those
 * bytes into a fresh object that must validate them. The expected layout is a 12-byte header (two
 * fixed bytes, command, flag, little-endian param, little-endian payload size), one XOR check
 * byte, then any payload followed by its little-endian CRC32. FingerprintDataExt splits the param
 * into packet index and packet number.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import org.junit.Test;

import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FingerprintDataTest {

    /**
     * The fixed command -4, flag 97 and param 0x01020304 let the tests find each field by its
     * bytes.
     */
    private static FingerprintData packet(byte[] payload) {
        FingerprintData data = new FingerprintData(new byte[64]);
        data.init();
        data.setCommand((byte) -4);
        data.setFlag((byte) 97);
        data.setParam(0x01020304);
        data.setBuffer(payload, payload.length);
        return data;
    }

    @Test
    public void headerOnlyPacketFollowsTheLayout() {
        FingerprintData data = packet(new byte[0]);
        assertEquals(13, data.getPacketLength());
        byte[] bytes = new byte[13];
        data.packetData(bytes);
        // The check byte is the XOR of the 12 header bytes, so the expected array is built from
        // the packed bytes themselves.
        byte check = 0;
        for (int i = 0; i < 12; i++) {
            check ^= bytes[i];
        }
        assertArrayEquals(new byte[]{0x51, 0x46, -4, 97, 4, 3, 2, 1, 0, 0, 0, 0, check}, bytes);

        FingerprintData back = new FingerprintData(new byte[64]);
        back.unpacketData(bytes);
        assertTrue(back.isDataValid());
        assertEquals(-4, back.getCommand());
        assertEquals(97, back.getFlag());
        assertEquals(0x01020304, back.getParam());
        assertEquals(0, back.getBufferSize());
    }

    @Test
    public void payloadPacketCarriesItsCrcAndComesBack() {
        byte[] payload = {10, 20, 30, 40, 50};
        // 22 bytes are 13 for the header and check byte, 5 payload bytes and 4 CRC bytes.
        byte[] bytes = new byte[22];
        packet(payload).packetData(bytes);
        assertEquals(5, bytes[8]);
        CRC32 crc = new CRC32();
        crc.update(payload);
        // The CRC32 is cut to an int and compared byte by byte, lowest first, at offsets 18 to 21.
        int value = (int) crc.getValue();
        assertArrayEquals(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)},
                new byte[]{bytes[18], bytes[19], bytes[20], bytes[21]});

        FingerprintData back = new FingerprintData(new byte[64]);
        back.unpacketData(bytes);
        assertTrue(back.isDataValid());
        byte[] out = new byte[8];
        assertEquals(5, back.getBuffer(out));
        assertArrayEquals(payload, java.util.Arrays.copyOf(out, 5));
    }

    @Test
    public void changedBytesAreDetected() {
        byte[] bytes = new byte[22];
        packet(new byte[]{1, 2, 3, 4, 5}).packetData(bytes);
        FingerprintData back = new FingerprintData(new byte[64]);

        // Flipping a payload byte breaks only the CRC, so the header still checks; flipping the
        // flag at offset 3 then breaks the header XOR.
        bytes[15] ^= 1;
        back.unpacketData(bytes);
        assertTrue(back.isValidHeadData());
        assertFalse(back.isDataValid());

        bytes[3] ^= 1;
        back.unpacketHeadData(bytes);
        assertFalse(back.isValidHeadData());
    }

    @Test
    public void extPacketNumberAndIndexShareTheParam() {
        FingerprintDataExt data = new FingerprintDataExt(new byte[64]);
        data.init();
        // Index 7 sits in the high 16 bits and number 12 in the low 16.
        data.setParam((7 << 16) | 12);
        assertEquals(12, data.getPacketNumber());
        assertEquals(7, data.getPacketIndex());
        data.setPacketIndex((short) 3);
        data.setPacketNumber((short) 9);
        assertEquals((3 << 16) | 9, data.getParam());

        data.setBuffer(new byte[]{5, 6}, 2);
        byte[] bytes = new byte[data.getPacketLength()];
        data.packet(bytes);
        FingerprintDataExt back = new FingerprintDataExt(new byte[64]);
        back.unpacket(bytes);
        byte[] out = {0, 0, 0, 0};
        // getBufferExt copies the payload starting at the given offset, so the first two bytes of
        // out stay 0.
        back.getBufferExt(out, 2);
        assertArrayEquals(new byte[]{0, 0, 5, 6}, out);
        assertEquals(3, back.getPacketIndex());
    }
}
