/*
 * Sends each read or write as one bulk-only transaction: a 31-byte CBW on the OUT endpoint, the
 * data stage on the endpoint that matches the direction, then a 13-byte CSW read on the IN
 * endpoint. control() goes the same way as write(). A running tag ties each CSW to its CBW, and a
 * failed CBW send, a mismatched tag or a nonzero status turns the whole transaction into -1.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBHandler;
import com.quanetia.android.biometric.core.utils.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A mass-storage device speaking the bulk-only protocol: every transfer is a command block
 * wrapper (CBW) carrying a vendor SCSI opcode, the data stage, and a command status wrapper (CSW).
 */
public class USBSCSIHandler extends USBHandler {
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int CBW_LENGTH = 31;
    private static final int CSW_LENGTH = 13;
    private static final byte CBW_FLAG_IN = (byte) 0x80;
    private static final byte CB_LENGTH = 10;
    private static final byte SCSI_VENDOR_OPCODE = (byte) 0xEF;
    /**
     * Incremented before each command, so the first tag sent is 1.
     */
    private int mTag = 0;

    public USBSCSIHandler(Context context) {
        super(context);
    }

    @Override
    public int control(byte[] buffer, int length, int timeout) {
        return write(buffer, length, timeout);
    }

    /**
     * Returns the bytes actually received, or a negative value on failure.
     */
    @Override
    public int read(byte[] buffer, int length, int timeout) {
        return command(CBW_FLAG_IN, buffer, length, timeout);
    }

    @Override
    public int write(byte[] buffer, int length, int timeout) {
        return command((byte) 0, buffer, length, timeout);
    }

    private int command(byte flags, byte[] buffer, int length, int timeout) {
        int tag = ++this.mTag;
        ByteBuffer cbw = ByteBuffer.allocate(CBW_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian: signature, tag, data length, direction flag, LUN 0, command-block length
        // 10, then the opcode; that fills 16 bytes and the other 15 of the 31 stay zero.
        cbw.putInt(CBW_SIGNATURE).putInt(tag).putInt(length).put(flags).put((byte) 0).put(CB_LENGTH)
                .put(SCSI_VENDOR_OPCODE);
        int ret = transfer(getOutEndpoint(), cbw.array(), CBW_LENGTH, timeout);
        // A short or failed CBW send stops here, before any data or status stage.
        if (ret != CBW_LENGTH) {
            LogHelper.e("SCSI CBW send failed, ret:" + ret);
            return -1;
        }
        // The data count is kept as returned and is reported only if the status checks below pass.
        int dataLen = transfer(CBW_FLAG_IN == flags ? getInEndpoint() : getOutEndpoint(), buffer, length, timeout);
        byte[] csw = new byte[CSW_LENGTH];
        ret = transfer(getInEndpoint(), csw, CSW_LENGTH, timeout);
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        // Checks, in order: 13 bytes came back, the signature matches, the tag echoes the one
        // sent, and status byte 12 is 0; e.g. a reply to tag 3 that carries tag 2 gives -1.
        if (ret != CSW_LENGTH || status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != tag || csw[12] != 0) {
            LogHelper.e("SCSI CSW invalid, ret:" + ret + ", status:" + csw[12]);
            return -1;
        }
        return dataLen;
    }
}
