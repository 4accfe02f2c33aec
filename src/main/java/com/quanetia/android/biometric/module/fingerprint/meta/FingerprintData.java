/*
 * Encodes and decodes the fixed 13-byte packet head and an optional CRC-checked payload. To send,
 * a caller runs init, sets command, flag, param and payload, sizes a destination with
 * getPacketLength and calls packetData. To receive, unpacketHeadData can check a head alone before
 * the payload is read, and unpacketData then copies the payload so isDataValid can check head and
 * CRC together.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import java.util.zip.CRC32;

/**
 * A command or reply packet. All integers are little-endian:
 * bytes 0-1 sync 0x51 0x46, 2 command, 3 flag, 4-7 param, 8-11 payload length, 12 XOR of bytes
 * 0-11; then the payload and, only when there is one, the CRC-32 of the payload.
 */
public class FingerprintData {
    public static final int HEAD_LENGTH = 13;
    private static final byte SYNC_1 = 0x51;
    private static final byte SYNC_2 = 0x46;

    /**
     * Holds the payload only, never the head; its length caps what setBuffer and unpacketData can
     * take.
     */
    protected final byte[] buffer;
    private byte command;
    private byte flag;
    private int param;
    /**
     * Payload length; after unpacking it is the raw value of bytes 8-11.
     */
    private int bufferSize;
    private boolean validHead;
    private int crc;

    public FingerprintData(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Clears the fields but leaves the bytes in buffer as they were; with bufferSize 0 they are
     * not used.
     */
    public void init() {
        this.command = 0;
        this.flag = 0;
        this.param = 0;
        this.bufferSize = 0;
        this.validHead = false;
        this.crc = 0;
    }

    public byte getCommand() {
        return this.command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte getFlag() {
        return this.flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int getParam() {
        return this.param;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public void setBuffer(byte[] src, int n) {
        System.arraycopy(src, 0, this.buffer, 0, n);
        this.bufferSize = n;
    }

    /**
     * Copies the payload to dst and returns its length.
     */
    public int getBuffer(byte[] dst) {
        System.arraycopy(this.buffer, 0, dst, 0, this.bufferSize);
        return this.bufferSize;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public int getPacketLength() {
        // For a 100-byte payload this is 13 + 100 + 4 = 117; with no payload no CRC is sent, so
        // 13.
        return this.bufferSize > 0 ? HEAD_LENGTH + this.bufferSize + 4 : HEAD_LENGTH;
    }

    private static int payloadCrc(byte[] src, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(src, offset, length);
        return (int) crc32.getValue();
    }

    private static void putInt(byte[] dst, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            dst[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static int getInt(byte[] src, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The 0xFF mask stops a byte such as 0x80 sign-extending to 0xFFFFFF80 before the
            // shift.
            value |= (src[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    private static byte headCheck(byte[] src) {
        byte check = 0;
        // For a head 51 46 98 followed by nine zero bytes the check is 0x51 ^ 0x46 ^ 0x98 = 0x8F.
        for (int i = 0; i < HEAD_LENGTH - 1; i++) {
            check ^= src[i];
        }
        return check;
    }

    public void packetData(byte[] dst) {
        dst[0] = SYNC_1;
        dst[1] = SYNC_2;
        dst[2] = this.command;
        dst[3] = this.flag;
        putInt(dst, 4, this.param);
        putInt(dst, 8, this.bufferSize);
        // Must follow the param and length writes, since the check covers bytes 0-11 of dst.
        dst[12] = headCheck(dst);
        if (this.bufferSize > 0) {
            System.arraycopy(this.buffer, 0, dst, HEAD_LENGTH, this.bufferSize);
            putInt(dst, HEAD_LENGTH + this.bufferSize, payloadCrc(this.buffer, 0, this.bufferSize));
        }
    }

    public void unpacketHeadData(byte[] src) {
        this.command = src[2];
        this.flag = src[3];
        this.param = getInt(src, 4);
        this.bufferSize = getInt(src, 8);
        // The fields are filled even when the head is rejected, so isValidHeadData must be checked
        // before they are used.
        this.validHead = src[0] == SYNC_1 && src[1] == SYNC_2 && src[12] == headCheck(src);
    }

    public void unpacketData(byte[] src) {
        unpacketHeadData(src);
        if (this.validHead && this.bufferSize > 0) {
            // A payload larger than this packet's buffer cannot be taken.
            if (this.bufferSize > this.buffer.length || HEAD_LENGTH + this.bufferSize + 4 > src.length) {
                this.validHead = false;
                return;
            }
            System.arraycopy(src, HEAD_LENGTH, this.buffer, 0, this.bufferSize);
            // Only stored here; isDataValid compares it later against a CRC recomputed over
            // buffer.
            this.crc = getInt(src, HEAD_LENGTH + this.bufferSize);
        }
    }

    public boolean isValidHeadData() {
        return this.validHead;
    }

    public boolean isDataValid() {
        // An empty payload needs only a valid head; otherwise the CRC taken from the packet must
        // equal one recomputed over buffer.
        return this.validHead && (0 == this.bufferSize || this.crc == payloadCrc(this.buffer, 0, this.bufferSize));
    }
}
