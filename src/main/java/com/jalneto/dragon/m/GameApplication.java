/*
 * Runs once per process before any activity. It stores the game URL from resources, gives the
 * device a lasting client id, and configures AppsFlyer with its host and dev key from string
 * resources.
 */
package com.jalneto.dragon.m;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

/**
 * Sets the game's environment and initialises AppsFlyer, whose requests go to the host settings
 * (this machine); tracking is never started.
 */
public class GameApplication extends Application {
    public static GameApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GameEnvironment.GAMEURL = getString(R.string.game_url);
        // The client id is generated only when the device file is missing and is then saved, so
        // later launches read the same id back.
        if (ToolUtils.isDeviceFileExit()) {
            GameEnvironment.UserAccountInfoClientId = ToolUtils.readDeviceFile();
        } else {
            GameEnvironment.UserAccountInfoClientId = ToolUtils.getGenarateClientId();
            ToolUtils.saveDeviceFile(GameEnvironment.UserAccountInfoClientId.getBytes());
        }
        Log.i("dragonsdk", "clientId = " + GameEnvironment.UserAccountInfoClientId);
        AppsFlyerLib.getInstance().setHost(getString(R.string.appsflyer_host_prefix), getString(R.string.appsflyer_host));
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
    }
}
