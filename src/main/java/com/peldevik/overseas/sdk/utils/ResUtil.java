/*
 * Resolves resource ids from their names at run time with Resources.getIdentifier in the app's own
 * package, so code can find layouts, views, drawables and strings without compiled R references.
 */
package com.peldevik.overseas.sdk.utils;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource has that name and type; ThirdLoginFactory checks for that
        // value.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
