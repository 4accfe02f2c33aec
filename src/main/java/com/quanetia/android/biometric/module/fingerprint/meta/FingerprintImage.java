/*
 * Holds the header of a fingerprint image, decoded from a device buffer. unpacket reads seven
 * consecutive 4-byte little-endian ints from offset 0, in the order width, height, compressed,
 * encrypted, binary, imageLength, templateLength, and the getters expose them. Every field stays 0
 * until unpacket succeeds, so isDataValid returns false before then.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintImage {
	private int compressed;
	private int encrypted;
	private int binary;
	private int imageLength;
	private int templateLength;
	private int width; 
	private int height;
	/**
	 * @return the compressed
	 */
	public int getCompressed() {
		return compressed;
	}
	/**
	 * @return the encrypted
	 */
	public int getEncrypted() {
		return encrypted;
	}
	/**
	 * @return the binary
	 */
	public int getBinary() {
		return binary;
	}
	/**
	 * @return the templateLength
	 */
	public int getTemplateLength() {
		return templateLength;
	}
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @return the imageLength
	 */
	public int getImageLength() {
		return imageLength;
	}
	
	/**
	 * A negative value from unpacket also fails this check, because each test needs a value above
	 * zero.
	 */
	public boolean isDataValid() {
		
		return this.width > 0 && this.height > 0 && this.imageLength > 0;
	}
	public void unpacket(byte[] inBuffer) {
		// The seven fields need 7 × 4 = 28 bytes. A null or shorter buffer is only logged, and the
		// fields keep their earlier values.
		if (null == inBuffer || inBuffer.length < 28) {
			LogHelper.e("Fingerprint image unpacket, invalid buffer");
			return;
		}
		int i = 0;

		// The masks drop the sign extension from widening each byte to int. For example, the bytes
		// 0x40, 0x01, 0x00, 0x00 give 0x0140, which is 320. A top byte of 0x80 or more makes the
		// result negative.
		this.width = (inBuffer[i++] & 0xFF) + ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
		LogHelper.d("Fingerprint image unpacket, width=" + this.width);
		this.height = (inBuffer[i++] & 0xFF)
				+ ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
		LogHelper.d("Fingerprint image unpacket, height=" + this.height);
		this.compressed = (inBuffer[i++] & 0xFF)
				+ ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
		this.encrypted = (inBuffer[i++] & 0xFF)
				+ ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
		this.binary = (inBuffer[i++] & 0xFF) + ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
		this.imageLength = (inBuffer[i++] & 0xFF)
				+ ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
		LogHelper.d("Fingerprint image unpacket, imageLength="
				+ this.imageLength);
		// This is the last field read. Bytes after offset 27 are ignored.
		this.templateLength = (inBuffer[i++] & 0xFF)
				+ ((inBuffer[i++] << 8) & 0xFF00)
				+ ((inBuffer[i++] << 16) & 0xFF0000)
				+ ((inBuffer[i++] << 24) & 0xFF000000);
	}
}
