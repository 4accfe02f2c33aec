/*
 * Drives a USB fingerprint module through the ZAandroid native wrapper, using the UsbDevice passed
 * to the constructor. openModule registers a permission receiver, opens a UsbDeviceConnection,
 * hands its file descriptor to the library and then checks the device password; closeModule closes
 * the device, powers it off, and releases the connection and the receiver. getImage polls for a
 * finger and turns the uploaded image into a bitmap through a temporary BMP file, while getFeature
 * and compareFeature work on templates held in the module's numbered buffers. All library calls
 * are serialised on the FpOperate class lock.
 */
package com.jy.finger.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.bean.fingerBean;
import com.za.finger.ZAandroid;

public class FpOperateZA extends FpOperate {

	private ZAandroid mOperateZA;
	/**
	 * Device address passed to every ZAZ call; nothing in this class changes it from -1.
	 */
	private int DEV_ADDR = -1;
	private UsbDevice mDevice;
	private UsbManager mManager = null;
	/**
	 * Kept open while the module is in use because the library works on its file descriptor. It is
	 * closed in closeModule, or in openModule when opening fails.
	 */
	private UsbDeviceConnection mConnection = null;

	public FpOperateZA(Context context, UsbDevice device) {

		super(context);

		mDevice = device;
		mOperateZA = new ZAandroid();
		mManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Unregisters itself on its first broadcast, so it handles one permission result per
	 * registration. A denied request clears mDevice, which makes the next openDeviceInterfaces
	 * return -1.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(mUsbReceiver);
			String action = intent.getAction();
			if ("com.android.example.USB_PERMISSION".equals(action)) {

				mDevice = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				if (intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (mDevice != null) {
						Log.e(TAG, "Authorize permission " + mDevice);
					}
				} else {
					Log.e(TAG, "permission denied for device " + mDevice);
					mDevice = null;
				}

			}
		}
	};

	@Override
	protected int openModule() {

		int status = 0;
		byte[] pPassword = new byte[4];

		initUsbReceiver();

		int fd = openDeviceInterfaces();

		if (fd == -1) {
			Log.e(TAG, "ZAOperate open FpModule ===>  fd: " + fd);
			return -1;
		}

		synchronized (FpOperate.class) {
			// Status 1 from ZAZOpenDeviceEx counts as opened, and the password check must then
			// return 0. Otherwise status is forced to 0 and the module is powered off below.
			status = mOperateZA.ZAZOpenDeviceEx(fd, 5, 3, 6, 0, 0);
			Log.d(TAG, "ZAOperate open FpModule ===>  status 0: " + status);

			if (status == 1
					&& mOperateZA.ZAZVfyPwd(DEV_ADDR, pPassword) == 0) {

				status = 1;

			} else {
				status = 0;
			}
			mOperateZA.ZAZSetImageSize(0);
		}

		Log.d(TAG, "ZAOperate open FpModule ===>  status 1: " + status);

		if (status != 1) {

			Log.e(TAG, "ZAOperate open FpModule ===>  power off");

			synchronized (FpOperate.class) {
				mOperateZA.powerOff();
			}
			mConnection.close();
			return -1;
		}

		return 0;
	}

	@Override
	protected void closeModule() {
		synchronized (FpOperate.class) {
			mOperateZA.ZAZCloseDeviceEx();
			mOperateZA.powerOff();
		}
		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
		try {
			mContext.get().unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			// The receiver already unregistered itself on a permission result.
		}
	}

	@Override
	protected void setFingerColor(int color) {
		mFingerColor = color;
	}

	@Override
	protected byte[] getFeature() {
		int[] iTemplateLength = { 0, 0 };
		int nRet = -99;
		byte[] pTemplate = new byte[2304];

		synchronized (FpOperate.class) {

			// buffer 1 holds the generated template
			nRet = mOperateZA.ZAZGenChar(DEV_ADDR, 1);

			if (nRet == 0) {

				mOperateZA.ZAZUpChar(DEV_ADDR, 1,
						pTemplate, iTemplateLength);
			}
		}

		// A failed ZAZGenChar gives null. The returned length is not used to trim the buffer.
		if (nRet != 0) {
			return null;
		}
		return pTemplate;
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
		// Both templates must be non-null because their lengths are read. The raw value from
		// ZAZMatch is returned with no rescaling, unlike the CID4K driver.
		int[] iScore = { 0, 0 };

		synchronized (FpOperate.class) {
			// ZAZMatch compares the templates held in the device buffers, so the two templates are
			// downloaded into buffers 1 and 2 first. The score is taken from the first slot.
			mOperateZA.ZAZDownChar(DEV_ADDR, 1, fpTemplate1, fpTemplate1.length);
			mOperateZA.ZAZDownChar(DEV_ADDR, 2, fpTemplate2, fpTemplate2.length);
			mOperateZA.ZAZMatch(DEV_ADDR, iScore);
		}
		return iScore[0];
	}

	@Override
	protected fingerBean _getFingerInfo() {

		// This module offers no combined capture of image and feature, so callers get null.
		Log.e(TAG, "ZAOperate getFingerInfo has no this method");
		return null;
	}

	@Override
	protected Bitmap getImage() {

		int nRet = -99;
		byte[] Image;
		int[] len = { 0, 0 };
		Bitmap fingerImage = null;
		// The image file stays in the app's own cache folder, out of other apps' reach.
		String tempPath = mContext.get().getCacheDir() + "/test.bmp";
		long startTime;
		long endTime;

		if (isRun) {
			return null;
		}

		isRun = true;

		while (isRun) {
			Log.e(TAG, "ZAOperate getImage isRun ===>  true");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Checked after each 100 ms sleep, so a close or stop takes effect before the next
			// ZAZGetImage.
			if (isOpen == false) {
				break;
			}

			if (isRun == false) {
				break;
			}

			startTime = System.currentTimeMillis();

			synchronized (FpOperate.class) {
				// A nonzero result means no image yet; the failure is logged and the loop retries.
				nRet = mOperateZA.ZAZGetImage(DEV_ADDR);

				if (nRet == 0) {
					len[0] = 0;
					len[1] = 0;
					Image = new byte[92160];
					// The raw upload is written to tempPath as a BMP and read back, because
					// BitmapFactory decodes the file rather than the raw buffer; each capture
					// overwrites the same file.
					nRet = mOperateZA.ZAZUpImage(DEV_ADDR, Image, len);
					nRet = mOperateZA.ZAZImgData2BMP(Image, tempPath);
					fingerImage = BitmapFactory.decodeFile(tempPath, null);
					if (fingerImage != null && !fingerImage.isRecycled()) {

						fingerImage = BitmapUtils
								.getTransparentBitmap_ex(fingerImage);

						switch (mFingerColor) {
						case 1:
							fingerImage = BitmapUtils
									.bitmapToRed(fingerImage);
							break;

						default:
							break;
						}

					}
					endTime = System.currentTimeMillis();
					Log.e(TAG, "ZAOperate getImage spend time ===>  "
							+ (endTime - startTime) + "ms");
					// The loop ends after the first successful ZAZGetImage even when decoding
					// produced no bitmap, so null can be returned.
					isRun = false;
				} else {
					Log.e(TAG, "ZAOperate getImage failure");
				}
			}
		}
		
		isRun=false;
		Log.e(TAG, "ZAOperate getImage success");
		if (fingerImage != null) {
			// Any decoded image is turned 180 degrees after it has been coloured.
			fingerImage = BitmapUtils.rotateBitmap(fingerImage, 180);
		}
		return fingerImage;
	}

	@Override
	protected boolean stopGetImage() {

		isRun = false;

		Log.e(TAG, "ZAOperate stopGetImage Success");

		return true;
	}

	@Override
	protected fingerBean getFingerObj(int order) {
		return null;
	}
	
	private void initUsbReceiver() {

		IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");

		mContext.get().registerReceiver(mUsbReceiver, filter);
	}

	private int openDeviceInterfaces() {

		// mDevice is null when the constructor received none or the receiver recorded a denied
		// permission.
		if (mDevice == null) {
			return -1;
		}

		UsbDeviceConnection connection = null;

		int fd = -1;

		connection = mManager.openDevice(mDevice);

		if (connection != null) {

			Log.e(TAG, "open connection success!");

			fd = connection.getFileDescriptor();
			mConnection = connection;
		} else {
			Log.e(TAG, "finger device open connection FAIL");
			return -1;
		}
		return fd;
	}

}
