/*
 * Registers the device for XGPushManager push and keeps the resulting token for getPushtoken. The
 * constructor turns on debug, FCM and other push channels before registering. It then stores
 * whatever token is available at once, and the success callback overwrites it later.
 */
package com.jalneto.dragon.m.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalneto.dragon.m.GameActivity;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.lang.ref.WeakReference;

public class PushUtils{
    public PushUtils(Activity activity) {
        XGPushConfig.enableDebug(activity, true);
        XGPushConfig.enableFcmPush(activity, true);
        XGPushConfig.enableOtherPush(activity, true);
        XGPushConfig.getToken(activity);
        XGPushManager.registerPush(activity, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.w("dragonsdk", "+++ register push sucess. token:" + data+"flag"+flag);
                // This runs on the SDK's callback, possibly after the constructor has returned, so
                // getPushtoken can give different values over time.
                pushtoken = String.valueOf(data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w("dragonsdk", "+++ register push fail. token:" + data + ", errCode:" + errCode + ",msg:" + msg);
            }
        });
        // Read right after registerPush without waiting for onSuccess, so the token can still be
        // empty here; onSuccess updates this field when registration completes later.
        pushtoken = XGPushConfig.getToken(activity);
        Log.i("dragonsdk", "getToken pushtoken = "+pushtoken);
    }

    public String getPushtoken() {
        return pushtoken;
    }

    private String  pushtoken ="";
    private Message message;


    /**
     * Holds the activity through a WeakReference, so a queued message does not keep the activity
     * alive. handleMessage only logs msg.obj.
     */
    private static class HandlerExtension extends Handler {
        HandlerExtension(GameActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 获取 Activity 引用
            GameActivity activity = mActivity.get();
            if (null == activity) {
                activity = new GameActivity();
            }
            if (msg!=null) {
                Log.d("dragonsdk", " TPUSH Handler " + msg.obj.toString());
            }
        }
        WeakReference<GameActivity> mActivity;
    }

}
