package cn.com.aratek.fp;

import android.content.Context;

import cn.com.aratek.util.Result;

/**
 * Stand-in for the Aratek fingerprint scanner device (not the vendor's code). A test or example
 * attaches the scanner and places a finger (gray pixels) on it; capture() takes whatever finger
 * lies there. One scanner object at a time holds the device, from open() until close().
 */
public class FingerprintScanner {
    public static final int DEVICE_NOT_FOUND = -1012;
    public static final int DEVICE_NOT_OPEN = -1003;
    public static final int DEVICE_BUSY = -1002;
    public static final int NO_FINGER = -2005;

    private static volatile boolean sAttached = false;
    private static volatile FingerprintImage sFinger = null;
    private static FingerprintScanner sHolder = null;
    private boolean mOpen = false;

    public FingerprintScanner(Context context) {
    }

    public static void setAttached(boolean attached) {
        sAttached = attached;
    }

    /**
     * Places a finger on the scanner, or lifts it with null pixels.
     */
    public static void placeFinger(byte[] pixels, int width, int height) {
        sFinger = null == pixels ? null : new FingerprintImage(pixels, width, height);
    }

    public int open() {
        synchronized (FingerprintScanner.class) {
            if (null != sHolder && this != sHolder) {
                return DEVICE_BUSY;
            }
            mOpen = sAttached;
            sHolder = mOpen ? this : null;
            return mOpen ? 0 : DEVICE_NOT_FOUND;
        }
    }

    public int close() {
        synchronized (FingerprintScanner.class) {
            if (this == sHolder) {
                sHolder = null;
            }
            mOpen = false;
            return 0;
        }
    }

    public int prepare() {
        return mOpen ? 0 : DEVICE_NOT_OPEN;
    }

    public Result capture() {
        if (!mOpen) {
            return new Result(DEVICE_NOT_OPEN, null, 0);
        }
        FingerprintImage finger = sFinger;
        return null == finger ? new Result(NO_FINGER, null, 0) : new Result(0, finger, 0);
    }

    public int finish() {
        return 0;
    }
}
