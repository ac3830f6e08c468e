/*
 * Tests an intent against the package manager, counting only activities that accept the default
 * category.
 */
package com.peldevik.overseas.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentUtil {

    /** Whether any activity can take the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
