/*
 * Looks up a string resource by id through the given context.
 */
package com.peldevik.overseas.sdk.common.util;

import android.content.Context;

public class StringResUtil {

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
