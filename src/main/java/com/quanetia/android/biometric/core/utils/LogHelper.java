/*
 * Thin wrappers that send each message to the Android log at debug, info, warning or error level,
 * all under the one tag in TAG.
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    public static final String TAG = "Biometric";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
