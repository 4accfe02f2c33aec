package com.quanetia.android.biometric.module.fingerprint.meta;

/**
 * A packet of a multi-packet transfer: the param carries the packet number in its low 16 bits
 * and the packet index in its high 16 bits.
 */
public class FingerprintDataExt extends FingerprintData {

    public FingerprintDataExt(byte[] buffer) {
        super(buffer);
    }

    public void packet(byte[] dst) {
        packetData(dst);
    }

    public void unpacket(byte[] src) {
        unpacketData(src);
    }

    public short getPacketIndex() {
        // Unsigned shift, then a cast: an index of 0xFFFF reads back as -1.
        return (short) (getParam() >>> 16);
    }

    public void setPacketIndex(short index) {
        // The shift promotes the short to int. A negative index still fills only the high 16 bits,
        // because its sign bits shift out.
        setParam((getParam() & 0xFFFF) | (index << 16));
    }

    public short getPacketNumber() {
        return (short) getParam();
    }

    public void setPacketNumber(short number) {
        // The mask drops the sign extension of a negative number, so the index bits stay
        // untouched.
        setParam((getParam() & 0xFFFF0000) | (number & 0xFFFF));
    }

    /**
     * Copies the payload to dst at offset and returns its length.
     */
    public int getBufferExt(byte[] dst, int offset) {
        System.arraycopy(this.buffer, 0, dst, offset, getBufferSize());
        return getBufferSize();
    }
}
