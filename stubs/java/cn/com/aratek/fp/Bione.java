package cn.com.aratek.fp;

import android.content.Context;

import cn.com.aratek.util.Result;
import stubs.GrayImages;

/**
 * Stand-in for the Aratek algorithm library (not the vendor's code). Quality is the contrast of
 * the pixels; a feature is a 16 x 16 grid of mean darkness behind a 2-byte header; a score falls
 * from 100 with the difference of two features.
 */
public class Bione {
    public static final int WRONG_PARAMETER = -1006;
    public static final int INVALID_FEATURE_DATA = -2001;
    public static final int BAD_IMAGE = -2002;
    private static final int GRID = 16;
    private static final int HEAD = 2;

    public static int initialize(Context context, String dbPath) {
        return null == context || null == dbPath ? WRONG_PARAMETER : 0;
    }

    /**
     * Releases the library; this stand-in holds nothing between calls.
     */
    public static int exit() {
        return 0;
    }

    public static int getFingerprintQuality(FingerprintImage image) {
        return GrayImages.quality(image.pixels);
    }

    public static Result extractFeature(FingerprintImage image) {
        return extractFeatureToIDCard(image, 0, 0);
    }

    /**
     * The header holds the finger position and the feature format asked for.
     */
    public static Result extractFeatureToIDCard(FingerprintImage image, int fingerPosition, int format) {
        if (getFingerprintQuality(image) == 0) {
            return new Result(BAD_IMAGE, null, 0);
        }
        byte[] grid = GrayImages.gridFeature(image.pixels, image.width, image.height, GRID);
        byte[] feature = new byte[HEAD + grid.length];
        feature[0] = (byte) fingerPosition;
        feature[1] = (byte) format;
        System.arraycopy(grid, 0, feature, HEAD, grid.length);
        return new Result(0, feature, 0);
    }

    public static Result verify(byte[] feature1, byte[] feature2) {
        if (feature1.length != HEAD + GRID * GRID || feature2.length != feature1.length) {
            return new Result(INVALID_FEATURE_DATA, null, 0);
        }
        int score = GrayImages.similarity(feature1, HEAD, feature2, HEAD, GRID * GRID);
        return new Result(0, null, score);
    }

    public static Result verifyGaIdcardFeature(byte[] feature1, byte[] feature2) {
        return verify(feature1, feature2);
    }
}
