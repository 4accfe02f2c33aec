package com.jy.finger.Common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public class BitmapUtils {
	/** Pixels lighter than this are background. */
	private static final int BACKGROUND_LEVEL = 128;

	/**
	 * An ARGB_8888 copy in which the light background is fully transparent (0) and the dark
	 * ridges stay as they are.
	 */
	public static Bitmap getTransparentBitmap_ex(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Integer mean of R, G and B, with alpha ignored. A mean of exactly 128 counts as
			// background: (220 + 220 + 220) / 3 = 220 is cleared, and a mean of 127 stays.
			if ((Color.red(p) + Color.green(p) + Color.blue(p)) / 3 >= BACKGROUND_LEVEL) {
				pixels[i] = 0;
			}
		}
		// Always a new bitmap; the input is left as it was.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * A copy in which every pixel that is not keep becomes color.
	 */
	public static Bitmap replaceBitmapColor1(Bitmap bitmap, int keep, int color) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// The whole ARGB value is compared, so a pixel that differs from keep only in alpha is
			// replaced too.
			if (pixels[i] != keep) {
				pixels[i] = color;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The print in red on the clear background of a transparent bitmap.
	 */
	public static Bitmap bitmapToRed(Bitmap bitmap) {
		// With keep 0, cleared pixels stay transparent and every other pixel becomes opaque red,
		// whatever its shade.
		return replaceBitmapColor1(bitmap, 0, Color.RED);
	}

	/**
	 * Rotates about the origin with filtering. For 90 or 270 degrees the result's width and height
	 * are swapped.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
