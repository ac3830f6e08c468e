/*
 * Key-value store in the private file cmge_login_prefs. The last login type and account name share
 * it with the five service settings that SdkInitializer writes and ManagementCenterActivity reads.
 * Each string getter returns "" for a key never written, and every write is applied asynchronously
 * while being visible at once to later reads.
 */
package com.peldevik.overseas.sdk.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last login's type and name, and the service settings that the SDK init stores.
 */
public class LoginPrefs {

    /**
     * A separate file from AppInfoUtil, so both can use the key accountName without overwriting
     * each other.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cmge_login_prefs", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * apply writes to disk in the background, and a read right after it already sees the new
     * value.
     */
    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getLoginType(Context context) {
        // 0 means no login type was saved, since no LoginTypes constant is 0.
        return prefs(context).getInt("loginType", 0);
    }

    public static void setLoginType(Context context, int loginType) {
        prefs(context).edit().putInt("loginType", loginType).apply();
    }

    public static String getAccountName(Context context) {
        return get(context, "accountName");
    }

    public static void setAccountName(Context context, String name) {
        put(context, "accountName", name);
    }

    public static String getServiceEmail(Context context) {
        return get(context, "serviceEmail");
    }

    /**
     * Written by SdkInitializer, and shown in the management center's service view when it is not
     * empty.
     */
    public static void setServiceEmail(Context context, String value) {
        put(context, "serviceEmail", value);
    }

    public static String getMailBody(Context context) {
        return get(context, "mailBody");
    }

    public static void setMailBody(Context context, String value) {
        put(context, "mailBody", value);
    }

    public static String getMailSubjectSuffix(Context context) {
        return get(context, "mailSubjectSuffix");
    }

    public static void setMailSubjectSuffix(Context context, String value) {
        put(context, "mailSubjectSuffix", value);
    }

    public static String getServiceCenterUrl(Context context) {
        return get(context, "serviceCenterUrl");
    }

    public static void setServiceCenterUrl(Context context, String value) {
        put(context, "serviceCenterUrl", value);
    }

    public static String getServiceUrl(Context context) {
        // Loaded into a WebView when the management center opens with view id 6.
        return get(context, "serviceUrl");
    }

    public static void setServiceUrl(Context context, String value) {
        put(context, "serviceUrl", value);
    }
}
