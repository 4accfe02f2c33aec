package com.jy.finger.Common;

import android.content.Context;
import android.graphics.Bitmap;

import com.bean.fingerBean;

import java.lang.ref.WeakReference;

/**
 * Base of the fingerprint backends. A caller creates a backend, open()s it, captures, and
 * close()s it; the protected methods are what each backend does for those calls.
 */
public abstract class FpOperate {
	protected static final String TAG = "FpOperate";

	protected WeakReference<Context> mContext;
	protected volatile boolean isRun = false;
	/**
	 * True only after openModule() returned 0.
	 */
	protected volatile boolean isOpen = false;
	/** 0 paints the print black, 1 red. */
	protected int mFingerColor = 0;

	public FpOperate(Context context) {
		// Held weakly so the backend does not keep the context alive; get() can return null once
		// the context is collected.
		mContext = new WeakReference<Context>(context);
	}

	protected abstract int openModule();

	protected abstract void closeModule();

	protected abstract void setFingerColor(int color);

	protected abstract Bitmap getImage();

	protected abstract boolean stopGetImage();

	protected abstract byte[] getFeature();

	protected abstract byte[] getFeatureByImage(String path);

	protected abstract byte[] getFeatureByBase64(String base64);

	protected abstract byte[] getFeatureByBitmap(Bitmap bitmap);

	protected abstract byte[] getFeatureByBytes(byte[] fpTemplate);

	protected abstract int compareFeature(byte[] fpTemplate1, byte[] fpTemplate2);

	protected abstract fingerBean _getFingerInfo();

	protected abstract fingerBean getFingerObj(int order);

	/**
	 * Returns 0 when the module opened.
	 */
	public int open() {
		int ret = openModule();
		// Any nonzero result leaves the module counted as closed.
		isOpen = ret == 0;
		return ret;
	}

	public void close() {
		// Cleared before closeModule(), so isOpen is false even if closeModule() throws.
		isOpen = false;
		closeModule();
	}

	public void setColor(int color) {
		setFingerColor(color);
	}

	/**
	 * Waits for a finger and returns its image, or null when stopped.
	 */
	public Bitmap captureImage() {
		return getImage();
	}

	public boolean stopCapture() {
		return stopGetImage();
	}

	public byte[] captureFeature() {
		return getFeature();
	}

	public int compare(byte[] fpTemplate1, byte[] fpTemplate2) {
		return compareFeature(fpTemplate1, fpTemplate2);
	}

	public fingerBean getFingerInfo() {
		return _getFingerInfo();
	}

	/**
	 * order 0 gives the feature and the image, 1 the feature only.
	 */
	public fingerBean captureFinger(int order) {
		return getFingerObj(order);
	}
}
