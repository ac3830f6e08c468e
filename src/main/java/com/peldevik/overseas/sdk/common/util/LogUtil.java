/*
 * Wrappers over android.util.Log that write debug, info and error lines under the single tag
 * CmgeSdk.
 */
package com.peldevik.overseas.sdk.common.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "CmgeSdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
