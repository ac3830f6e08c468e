/*
 * The contract GameActivity drives. It forwards lifecycle callbacks, calls init and login from
 * handler messages, and passes pay and statistics JSON from the page.
 */
package com.jalneto.dragon.m;

import android.app.Activity;
import android.content.Intent;

/**
 * What GameActivity asks of the game's platform (SDKPlatform): lifecycle, login, pay and
 * statistics.
 */
public interface Platform {
    void onCreate(Activity activity);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onStart(Activity context);

    void onNewIntent(Intent intent);

    /**
     * GameActivity passes requestCode, resultCode and data here, in that order.
     */
    void onActivityResult(Activity context, int arg0, int arg1, Intent arg2);

    void onRestart(Activity context);

    void onStop(Activity context);

    void init(Activity context);

    void login();

    boolean isLogined();

    void loginFail();

    void loginSucess();

    void loginCancel();

    void relogin();

    void logout();

    void pay(String params);

    void exitPlatform();

    void feedBack();

    void enterUserCenter();

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);

    void tongji(String params);
}
