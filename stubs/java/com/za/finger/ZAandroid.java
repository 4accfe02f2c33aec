package com.za.finger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.GrayImages;

/**
 * Stand-in for the ZA fingerprint module and its SDK (not the vendor's code). A test or example
 * presents a finger (256 x 360 gray pixels); ZAZGetImage takes it into the module's image
 * buffer, ZAZGenChar turns that image into a char (a 24 x 24 grid of mean darkness) in a char
 * buffer, and ZAZMatch scores char buffers 1 and 2.
 */
public class ZAandroid {
    public static final int IMAGE_WIDTH = 256;
    public static final int IMAGE_HEIGHT = 360;
    public static final int OK = 0;
    public static final int ERR_NO_FINGER = 2;
    public static final int ERR_GEN_CHAR = 6;
    public static final int ERR_PASSWORD = 19;
    public static final int ERR_NOT_OPEN = 29;
    private static final int GRID = 24;

    private static volatile byte[] sFinger = null;
    private boolean mOpen = false;
    private byte[] mImage = null;
    private final byte[][] mCharBuffers = new byte[3][];

    /**
     * Presents a finger to the module, or lifts it with null.
     */
    public static void presentFinger(byte[] pixels) {
        sFinger = pixels;
    }

    /**
     * Opens the module on the USB file descriptor: 1 on success, 0 without a valid one.
     */
    public int ZAZOpenDeviceEx(int fd, int deviceType, int iCom, int iBaud, int nPackageSize, int iDevNum) {
        mOpen = fd > 0;
        return mOpen ? 1 : 0;
    }

    /**
     * The module's password is all zero bytes.
     */
    public int ZAZVfyPwd(int nAddr, byte[] pPassword) {
        for (byte b : pPassword) {
            if (b != 0) {
                return ERR_PASSWORD;
            }
        }
        return mOpen ? OK : ERR_NOT_OPEN;
    }

    public int ZAZSetImageSize(int size) {
        return OK;
    }

    public int ZAZCloseDeviceEx() {
        mOpen = false;
        return OK;
    }

    public int powerOff() {
        mOpen = false;
        return OK;
    }

    public int ZAZGetImage(int nAddr) {
        byte[] finger = sFinger;
        if (!mOpen) {
            return ERR_NOT_OPEN;
        }
        if (null == finger) {
            return ERR_NO_FINGER;
        }
        mImage = finger.clone();
        return OK;
    }

    public int ZAZUpImage(int nAddr, byte[] pImageData, int[] iImageLength) {
        if (null == mImage) {
            return ERR_NO_FINGER;
        }
        System.arraycopy(mImage, 0, pImageData, 0, mImage.length);
        iImageLength[0] = mImage.length;
        return OK;
    }

    /**
     * Writes the module's raw image as an 8-bit BMP file, making its folder.
     */
    public int ZAZImgData2BMP(byte[] pImageData, String pFileName) {
        File file = new File(pFileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(GrayImages.toBmp(pImageData, IMAGE_WIDTH, IMAGE_HEIGHT));
            return OK;
        } catch (IOException e) {
            return -1;
        }
    }

    public int ZAZGenChar(int nAddr, int iBufferID) {
        if (null == mImage || GrayImages.quality(mImage) == 0) {
            return ERR_GEN_CHAR;
        }
        mCharBuffers[iBufferID] = GrayImages.gridFeature(mImage, IMAGE_WIDTH, IMAGE_HEIGHT, GRID);
        return OK;
    }

    public int ZAZUpChar(int nAddr, int iBufferID, byte[] pTemplet, int[] iTempletLength) {
        byte[] chars = mCharBuffers[iBufferID];
        System.arraycopy(chars, 0, pTemplet, 0, chars.length);
        iTempletLength[0] = chars.length;
        return OK;
    }

    public int ZAZDownChar(int nAddr, int iBufferID, byte[] pTemplet, int iTempletLength) {
        mCharBuffers[iBufferID] = java.util.Arrays.copyOf(pTemplet, Math.min(iTempletLength, GRID * GRID));
        return OK;
    }

    /**
     * Scores char buffers 1 and 2 into iScore[0].
     */
    public int ZAZMatch(int nAddr, int[] iScore) {
        byte[] a = mCharBuffers[1];
        byte[] b = mCharBuffers[2];
        iScore[0] = null == a || null == b ? 0 : GrayImages.similarity(a, 0, b, 0, Math.min(a.length, b.length));
        return OK;
    }
}
