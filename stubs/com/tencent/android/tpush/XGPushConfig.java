package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for the Tencent XG push service's settings (no registry serves that library): only the
 * members PushUtils calls. The switches have nothing to turn on here; the token is the one
 * XGPushManager.registerPush made and kept.
 */
public class XGPushConfig {
    static final String PREFS = "tpush";
    static final String TOKEN = "token";

    public static void enableDebug(Context context, boolean debug) {
    }

    public static void enableFcmPush(Context context, boolean enable) {
    }

    public static void enableOtherPush(Context context, boolean enable) {
    }

    /** The kept device token, "" before registering. */
    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "");
    }
}
