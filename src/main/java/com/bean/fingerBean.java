/*
 * A plain holder with no checks: each setter stores the reference it is given and each getter
 * returns that same reference, so the feature array and bitmap are shared with the caller rather
 * than copied. All three fields start out 0 or null.
 */
package com.bean;

import android.graphics.Bitmap;

/**
 * One captured finger: its quality, feature bytes and image.
 */
public class fingerBean {
	private int quality;
	private byte[] fpFeature;
	private Bitmap fpBitmap;

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public byte[] getFpFeature() {
		return fpFeature;
	}

	public void setFpFeature(byte[] fpFeature) {
		this.fpFeature = fpFeature;
	}

	public Bitmap getFpBitmap() {
		return fpBitmap;
	}

	public void setFpBitmap(Bitmap fpBitmap) {
		this.fpBitmap = fpBitmap;
	}
}
