package cn.com.aratek.fp;

import stubs.GrayImages;

/**
 * Stand-in for the Aratek SDK's captured image (not the vendor's code): 8-bit gray pixels.
 */
public class FingerprintImage {
    final byte[] pixels;
    final int width;
    final int height;

    public FingerprintImage(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public byte[] convert2Bmp() {
        return GrayImages.toBmp(pixels, width, height);
    }
}
