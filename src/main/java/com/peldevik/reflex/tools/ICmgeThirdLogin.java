package com.peldevik.reflex.tools;

import android.app.Activity;

/**
 * A third-party sign-in service, created by class name.
 */
public interface ICmgeThirdLogin {
    void loginPrepare(ILoginCallBack callBack, Object params);

    void autoMaticallLogin(Activity activity);
}
