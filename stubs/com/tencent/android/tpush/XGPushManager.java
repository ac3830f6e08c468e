package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Tencent XG push service's registration (no registry serves that library): only
 * the member PushUtils calls. Registering makes a device token once, keeps it and reports it at
 * once through onSuccess; no push service is reached.
 */
public class XGPushManager {
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token.length() == 0) {
            token = UUID.randomUUID().toString().replace("-", "");
            context.getSharedPreferences(XGPushConfig.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(XGPushConfig.TOKEN, token).commit();
        }
        callback.onSuccess(token, 0);
    }
}
