/*
 * Static helpers for the biometric code: finding the running Application by reflection, dumping
 * byte buffers as hex to the debug log, sleeping, and recognising the NIDFP sensor by its USB
 * vendor and product IDs.
 */
package com.quanetia.android.biometric.core.utils;

import android.content.Context;
import android.util.Log;

public class ToolUtils {
    private static final int NIDFP_VID = 0x0400;
    private static final int NIDFP_PID = 0xC35A;

    /**
     * The running application, or null when there is none.
     */
    public static Context getApplicationContext() {
        try {
            // Calls ActivityThread.currentApplication by reflection; any failure along the way is
            // logged and gives null.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LogHelper.e("getApplicationContext failed: " + e);
            return null;
        }
    }

    public static void outputHexString(byte[] buffer) {
        outputHexString(buffer, 0, buffer.length);
    }

    /**
     * Dumps the bytes to the debug log, when debug logging is on for the tag.
     */
    public static void outputHexString(byte[] buffer, int offset, int length) {
        // Returns before any formatting when debug logging is off for TAG, so the hex string is
        // built only when it will be logged.
        if (null == buffer || !Log.isLoggable(LogHelper.TAG, Log.DEBUG)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Stops at the array's end even if offset plus length runs past it; for bytes {0x0A, 0xFF}
        // the line is "0A FF ".
        for (int i = offset; i < offset + length && i < buffer.length; i++) {
            sb.append(String.format("%02X ", buffer[i]));
        }
        LogHelper.d(sb.toString());
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for vendor 0x0400 together with product 0xC35A; a match on just one of the two
     * gives false.
     */
    public static boolean isNIDFPSensor(int vid, int pid) {
        return vid == NIDFP_VID && pid == NIDFP_PID;
    }
}
