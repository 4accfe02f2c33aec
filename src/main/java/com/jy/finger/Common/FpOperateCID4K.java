/*
 * Drives a fingerprint scanner through the cn.com.aratek library: FingerprintScanner captures
 * frames, and Bione scores their quality, extracts templates and matches them. openModule must
 * succeed before any capture, and closeModule releases both. Each capture method (getImage,
 * getFeature, getFingerObj) polls every 100 ms in a loop guarded by the shared isRun flag, so only
 * one runs at a time, and stopGetImage, closeModule or a cleared isOpen ends it. Scanner calls are
 * serialised on the FpOperate class lock, and the last frame and its quality stay in mFingerImage
 * and mQuality for _getFingerInfo to reuse.
 */
package com.jy.finger.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.com.aratek.fp.Bione;
import cn.com.aratek.fp.FingerprintImage;
import cn.com.aratek.fp.FingerprintScanner;
import cn.com.aratek.util.Result;

import com.bean.fingerBean;
import com.jy.R;

public class FpOperateCID4K extends FpOperate {

	private FingerprintScanner mScanner;
	/**
	 * Last frame taken by any of the capture loops; _getFingerInfo reads it after getFeature
	 * returns.
	 */
	private FingerprintImage mFingerImage = null;
	/**
	 * Quality score Bione gave the last frame; the capture loops compare it with 50 to decide
	 * whether to retry.
	 */
	private int mQuality;
	/**
	 * Selects the ID-card feature format for both extraction and matching; it starts true and
	 * nothing in this class changes it.
	 */
	boolean isSupportIDCardFinger = true;

	public FpOperateCID4K(Context context) {
		super(context);

		// The scanner object is built here, but the device is opened only in openModule.
		mScanner = new FingerprintScanner(mContext.get());
	}

	@Override
	protected int openModule() {
		int ret = 0;

		if (mContext.get() == null) {
			Log.e(TAG, "CID4KOperate open FpModule failure ===> Context is null");
			return -1;
		}

		// The lock is FpOperate.class rather than this instance, so scanner access is also
		// serialised against FpOperateZA, which locks the same class.
		synchronized (FpOperate.class) {
			ret = mScanner.open();
		}

		final String FP_DB_PATH = "/sdcard/fp.db";
		// Bione.initialize runs even when the scanner failed to open, so both return codes appear
		// in the failure log.
		int  result = Bione.initialize(mContext.get(),FP_DB_PATH);

		// Both the scanner open and the Bione initialize must succeed.
		if((ret != 0) || (result != 0)){
			Log.e(TAG, "CID4KOperate open FpModule failure ===> scannerCode : " + ret + " | bioneCode : " + result);
			return -1;
		}

		Log.e(TAG, "CID4KOperate open FpModule success");
		return 0;
	}

	@Override
	protected void closeModule() {

		// Clears the run flag so a capture loop in progress exits on its next pass, then closes
		// the scanner and releases the algorithm library.
		isRun = false;
		synchronized (FpOperate.class) {
			mScanner.close();
		}
		Bione.exit();
	}

	@Override
	protected void setFingerColor(int color) {
		mFingerColor = color;
	}

	@Override
	protected Bitmap getImage() {

		byte[] fpBmp = null;
		long startTime;
		long endTime;
		Bitmap fingerImage = null;

		// If a capture is already running on another thread, this call returns null at once
		// instead of starting a second loop.
		if (isRun) {
			return null;
		}

		isRun = true;

		while (isRun) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Checked again after the sleep, so a stop or close during the pause ends the loop
			// before another capture.
			if (isRun == false || isOpen == false) {
				break;
			}

			startTime = System.currentTimeMillis();
			synchronized (FpOperate.class) {

				// prepare, capture and finish run as one locked sequence. A capture that gets no
				// frame leaves mFingerImage null, and the loop tries again after the next pause.
				mScanner.prepare();

				Result result = mScanner.capture();
				mFingerImage = (FingerprintImage) result.data;

				mScanner.finish();

			}

			if (mFingerImage != null) {
				fpBmp = mFingerImage.convert2Bmp();
				if (fpBmp != null) {
					fingerImage = BitmapFactory.decodeByteArray(fpBmp, 0, fpBmp.length);
					if (fingerImage != null) {
						endTime = System.currentTimeMillis();
						Log.e(TAG, "CID4KOperate getImage spend time ===>  " + (endTime - startTime) + "ms");
						// Clearing isRun and continuing ends the loop at the while test, leaving
						// the decoded bitmap in fingerImage.
						isRun = false;
						continue;
					}
				}
			}

			Log.e(TAG, "CID4KOperate getImage failure");
		}

		// This point is also reached when the loop was stopped; then fingerImage is null and null
		// is returned.
		isRun = false;

		if (fingerImage != null && !fingerImage.isRecycled()) {

			fingerImage = BitmapUtils.getTransparentBitmap_ex(fingerImage);

			// Every pixel that is not clear (0) is painted opaque black, and colour 1 repaints
			// them red; the clear background stays.
			fingerImage = BitmapUtils.replaceBitmapColor1(fingerImage, 0,
					0xff000000);
			switch (mFingerColor) {
			case 1:
				fingerImage = BitmapUtils.replaceBitmapColor1(fingerImage, 0,
						0xffff0000);
				break;

			default:
				break;
			}
		}

		Log.e(TAG, "CID4KOperate getImage success");

		return fingerImage;
	}

	@Override
	protected boolean stopGetImage() {

		// Only clears the flag. The running loop sees it after its current sleep or capture, so
		// the capture method returns shortly after this call.
		isRun = false;

		return true;
	}

	@Override
	protected byte[] getFeature() {
		byte[] fpFeature = null;

		// Counts low-quality recaptures. A score below 50 with capRetry at 0, 1 or 2 triggers a
		// retry, so at most four frames are taken before the last one is used anyway.
		int capRetry = 0;
		Result result = null;

		if (isRun) {
			return null;
		}

		isRun = true;

		while (isRun) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (isRun == false || isOpen == false) {
				break;
			}

			synchronized (FpOperate.class) {
				mScanner.prepare();
				result = mScanner.capture();
				mFingerImage = (FingerprintImage) result.data;
				mScanner.finish();
			}

			if (mFingerImage != null) {
				mQuality = Bione.getFingerprintQuality(mFingerImage);
				Log.e(TAG, "quality = " + mQuality + " | capRetry = " + capRetry);
				if (mQuality < 50 && capRetry < 3) {
					capRetry++;
					continue;
				}
			} else if (result.error == -2005){
				continue;
			}
			break;
		}

		isRun = false;

		// A stop before any capture leaves result null, and a last capture that failed carries a
		// nonzero error; both cases return null.
		if (result != null && result.error == 0) {

			// Extraction uses the last captured frame, even when it stayed under the quality
			// threshold after the retries ran out.
			if(isSupportIDCardFinger)
				result = Bione.extractFeatureToIDCard(mFingerImage, 7, 11);
			else
				result = Bione.extractFeature(mFingerImage);
			if (result.error == 0) {
				fpFeature = (byte[]) result.data;
			} else {
				Log.e(TAG, "CID4KOperate getFeature failure");
				return null;
			}

		} else {
			Log.e(TAG, "CID4KOperate getImage failure");
			return null;
		}

		return fpFeature;
	}

	@Override
	protected byte[] getFeatureByImage(String path) {
		return new byte[0];
	}

	@Override
	protected byte[] getFeatureByBase64(String base64) {
		return new byte[0];
	}

	@Override
	protected byte[] getFeatureByBitmap(Bitmap bitmap) {
		return new byte[0];
	}

	@Override
	protected byte[] getFeatureByBytes(byte[] fpTemplate) {
		return new byte[0];
	}

	@Override
	protected int compareFeature(byte[] fpTemplate1, byte[] fpTemplate2) {

		int score = 0;
		Result result;

		// The negative codes tell which template was missing: -1 for the first, -2 for the second.
		if (fpTemplate1 == null) {
			return -1;
		}

		if (fpTemplate2 == null) {
			return -2;
		}

		if(isSupportIDCardFinger)
			result = Bione.verifyGaIdcardFeature(fpTemplate1,
				fpTemplate2);
		else
			result = Bione.verify(fpTemplate1,
					fpTemplate2);
		score = result.arg1;
		if(isSupportIDCardFinger){
			score = result.arg1;
		}else{
			// Non-ID-card scores are rescaled. 300 gives (300-200)/20 = 5 in integer arithmetic,
			// plus 60, so 65. 100 gives ceil(100/3.3) = ceil(30.3) = 31.
			if(score >= 200){
			    score = (int)Math.ceil((score-200)/20)+60;
			}else{
				score = (int)Math.ceil(score/3.3);
			}
		}
		return score;
	}

	@Override
	protected fingerBean _getFingerInfo() {

		fingerBean fingerInfo = new fingerBean();
		// getFeature runs its full capture loop, so this call blocks until a finger is read or the
		// capture is stopped.
		byte[] fpFeatTmp = getFeature();

		if (fpFeatTmp == null) {
			return null;
		}

		byte[] fpBmp = null;
		Bitmap bitmap = null;
		// The bitmap is rebuilt from mFingerImage, the frame getFeature just extracted from, and
		// coloured the same way getImage colours its result.
		if (mFingerImage != null) {
			fpBmp = mFingerImage.convert2Bmp();
			if (fpBmp != null) {
				bitmap = BitmapFactory.decodeByteArray(fpBmp, 0, fpBmp.length);
			}

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap = BitmapUtils.getTransparentBitmap_ex(bitmap);
				bitmap = BitmapUtils.replaceBitmapColor1(bitmap, 0,
						0xff000000);
				switch (mFingerColor) {
				case 1:
					bitmap = BitmapUtils.replaceBitmapColor1(bitmap, 0,
							0xffff0000);
					break;

				default:
					break;
				}
			}
		}

		// mQuality holds the score of that same last frame.
		fingerInfo.setQuality(mQuality);
		fingerInfo.setFpFeature(fpFeatTmp);
		fingerInfo.setFpBitmap(bitmap);

		return fingerInfo;

	}

	@Override
	protected fingerBean getFingerObj(int order) {
		byte[] fpBmp = null;
		Bitmap fingerImage = null;
		Result result = null;
		fingerBean fingerInfo = null;
		long startTime;
		long endTime;
		int capRetry = 0;

		if (isRun) {
			return null;
		}

		// Only 0 (image and feature) and 1 (feature only) are accepted; any other value returns
		// null before the scanner is touched.
		if((order != 0) && (order != 1))
			return null;

		isRun = true;

		fingerInfo = new fingerBean();

		startTime = System.currentTimeMillis();
		while (isRun) {
			// Reset on each pass, so a stop before any frame is scored leaves 0 and fails the
			// quality check below.
			mQuality = 0;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (isRun == false || isOpen == false) {
				break;
			}

			synchronized (FpOperate.class) {

				mScanner.prepare();
				result = mScanner.capture();
				mFingerImage = (FingerprintImage) result.data;
				mScanner.finish();
			}

			if (mFingerImage != null) {
				mQuality = Bione.getFingerprintQuality(mFingerImage);
				Log.e(TAG, "quality = " + mQuality + " | capRetry = " + capRetry);
				// The limit here is two retries, so at most three scored frames, one fewer than in
				// getFeature. A missing frame is logged and the loop goes round again with no
				// limit.
				if (mQuality < 50 && capRetry < 2) {
					capRetry++;
					continue;
				}
				break;
			}else{
				Log.e(TAG, "CID4KOperate getFingerObj failure");
			}
		}

		isRun = false;

		// Unlike getFeature, which extracts from a low-quality last frame anyway, this method
		// rejects any final frame that scores under 50.
		if (mQuality < 50){
			Log.e(TAG, "CID4KOperate getFingerObj quality < 50");
			return null;
		}

		if (result != null && result.error == 0) {
			// order 1 returns the feature only, without the image
			if (order != 1 && mFingerImage != null) {
				fpBmp = mFingerImage.convert2Bmp();
				if (fpBmp != null) {
					fingerImage = BitmapFactory.decodeByteArray(fpBmp, 0, fpBmp.length);
					if (fingerImage != null) {
						fingerImage = BitmapUtils.getTransparentBitmap_ex(fingerImage);

						fingerImage = BitmapUtils.replaceBitmapColor1(fingerImage, 0,
								0xff000000);
						switch (mFingerColor) {
						case 1:
							fingerImage = BitmapUtils.replaceBitmapColor1(
									fingerImage, 0, 0xffff0000);
							break;

						default:
							break;
						}
					}
				}
			}

			// For order 0 the feature is still extracted when bitmap decoding failed; the bean
			// then carries a null bitmap.
			if(isSupportIDCardFinger)
				result = Bione.extractFeatureToIDCard(mFingerImage, 7, 11);
			else
				result = Bione.extractFeature(mFingerImage);
			if (result.error != 0) {
				Log.e(TAG, "CID4KOperate getFingerObj failure");
				return null;
			}
			endTime = System.currentTimeMillis();
			Log.e(TAG, "CID4KOperate getFingerObj spend time ===>  "
					+ (endTime - startTime) + "ms");
			fingerInfo.setFpBitmap(fingerImage);
			fingerInfo.setFpFeature((byte[]) result.data);
			fingerInfo.setQuality(mQuality);
			return fingerInfo;
		} else {
			Log.e(TAG, "CID4KOperate getFingerObj error");
			return null;
		}
	}

	/**
	 * Maps scanner and algorithm error codes to localised string resources, with error_other for
	 * any code not listed. It needs a live context because mContext.get() is dereferenced.
	 */
	@SuppressWarnings("unused")
	private String getFingerprintErrorString(int error) {
		int id;

		switch (error) {
		case 0:
			id = R.string.operation_successful;
			break;
		case -1012:
			id = R.string.error_device_not_found;
			break;
		case -1003:
			id = R.string.error_device_not_open;
			break;
		case -1002:
			id = R.string.error_device_busy;
			break;
		case -1005:
			id = R.string.error_no_permission;
			break;
		case -2000:
			id = R.string.error_algorithm_initialization_failed;
			break;
		case -1008:
			id = R.string.error_initialization_failed;
			break;
		case -2011:
			id = R.string.error_algorithm_uninitialize;
			break;
		case -1006:
			id = R.string.error_wrong_parameter;
			break;
		case -1010:
			id = R.string.error_not_support;
			break;
		case -1013:
			id = R.string.error_device_reopen;
			break;
		case -2005:
			id = R.string.error_no_finger;
			break;
		case -2004:
			id = R.string.error_low_point;
			break;
		case -2002:
			id = R.string.error_bad_image;
			break;
		case -2003:
			id = R.string.error_not_match;
			break;
		case -2006:
			id = R.string.error_no_result;
			break;
		case -2001:
			id = R.string.error_invalid_feature_data;
			break;
		case -2007:
			id = R.string.error_out_of_bound;
			break;
		case -2008:
			id = R.string.error_database_full;
			break;
		case -2014:
			id = R.string.error_not_enrolled;
			break;
		case -1011:
			id = R.string.error_not_enough_memory;
			break;
		case -1009:
			id = R.string.error_unknown;
			break;
		case -1004:
			id = R.string.error_timeout;
			break;
		case -2012:
			id = R.string.error_algorithm_reinitialize;
			break;
		case -1001:
			id = R.string.error_wrong_connection;
			break;
		case -1007:
			id = R.string.error_decode;
			break;
		case -2010:
			id = R.string.error_library_missing;
			break;
		case -1000:
			id = R.string.error_operation_failed;
			break;
		case -2013:
			id = R.string.error_repeated_enroll;
			break;
		default:
			id = R.string.error_other;
		}
		return mContext.get().getString(id);
	}

}
