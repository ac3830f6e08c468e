/*
 * Stores the server's session answer in the private preferences file cmge_app_info and reads
 * single values back with "" as the default. It also reads the app key from resources and supplies
 * a device id. The session getters and setBoundAccount share that one file with keep, which writes
 * whatever keys the server sent.
 */
package com.peldevik.overseas.sdk.common.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.peldevik.overseas.sdk.common.util.StringUtil;
import com.peldevik.overseas.sdk.utils.ResUtil;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * The app key and device id, and the session of the logged-in account as the SDK server sent it.
 */
public class AppInfoUtil {

    /**
     * Every session value and the fallback device id live in this single private file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cmge_app_info", Context.MODE_PRIVATE);
    }

    /** keeps every value of the server's session answer under its own name */
    public static void keep(Context context, JSONObject values) {
        // Each value is stored as a string through optString, so {"userId":12} is kept as "12".
        // Keys the answer lacks keep their earlier values. The edits are applied together in one
        // apply.
        SharedPreferences.Editor editor = prefs(context).edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(key, values.optString(key));
        }
        editor.apply();
    }

    public static String getUserId(Context context) {
        // Returns "" until keep has stored a userId. The same holds for the session getters below
        // and their keys.
        return prefs(context).getString("userId", "");
    }

    public static String getSessionId(Context context) {
        return prefs(context).getString("sessionId", "");
    }

    public static String getSessionToken(Context context) {
        return prefs(context).getString("sessionToken", "");
    }

    public static String getAccountName(Context context) {
        return prefs(context).getString("accountName", "");
    }

    public static String getBoundAccount(Context context) {
        return prefs(context).getString("boundAccount", "");
    }

    public static void setBoundAccount(Context context, String name) {
        prefs(context).edit().putString("boundAccount", name).apply();
    }

    public static String getAppKey(Context context) {
        // The resource is looked up by name at run time, so a missing cmge_app_key string fails
        // here rather than at build time.
        return context.getString(ResUtil.getStringId(context, "cmge_app_key"));
    }

    /** ANDROID_ID, or an id made once for this install when there is none */
    public static String getDeviceId(Context context) {
        // ANDROID_ID is read again on every call and is preferred. The stored id is used only when
        // ANDROID_ID is null or empty.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtil.isEmpty(id)) {
            id = prefs(context).getString("deviceId", "");
            if (StringUtil.isEmpty(id)) {
                // A random UUID without dashes has 32 hex characters, and the first 16 are kept.
                // Saving it makes later calls return the same id for this install.
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                prefs(context).edit().putString("deviceId", id).apply();
            }
        }
        return id;
    }
}
