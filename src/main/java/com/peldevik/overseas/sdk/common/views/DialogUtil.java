/*
 * Shows and dismisses the SDK's loading dialog, which uses the cmge_loading text looked up by
 * resource name.
 */
package com.peldevik.overseas.sdk.common.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.peldevik.overseas.sdk.utils.ResUtil;

public class DialogUtil {

    /** a cancelable progress dialog */
    public static Dialog showDialog(Activity activity, DialogInterface.OnCancelListener listener) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(ResUtil.getStringId(activity, "cmge_loading")));
        // When back cancels the dialog, the caller's listener runs so it can stop the pending
        // work.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * Does nothing for a null dialog or one that is no longer showing, so it may be called more
     * than once.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
