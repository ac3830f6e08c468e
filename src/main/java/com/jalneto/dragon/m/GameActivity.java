/*
 * Hosts the game page in one WebView, exposes pay and tongji to page script through a JavaScript
 * bridge named dragon, and relays each activity lifecycle callback to a Platform created in
 * onCreate. Messages sent to mHandler start platform init, platform login, or a load of the URL
 * held in URLS. The handler is bound to the main looper, so any thread may send these messages and
 * they still run on the main thread. The platform field is assigned only in onCreate, and every
 * forward and handler case reads it.
 */
package com.jalneto.dragon.m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalneto.dragon.m.sdk.SDKPlatform;

/**
 * Shows the game page in a WebView and forwards its lifecycle to the platform. mHandler: 57 (ready)
 * and 36 (the player quit the login) open the login, 25 loads URLS, the login result URL.
 */
public class GameActivity extends Activity {
    /**
     * Set to the most recently created activity in onCreate and never cleared, so it still refers
     * to this activity after onDestroy.
     */
    public static GameActivity instance;
    /**
     * Read only by message 25, so it has to be assigned before that message is sent.
     */
    public String URLS;
    public WebView webView;
    private Platform platform;

    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("dragonsdk", "GameActivity message " + msg.what);
            // Case 57 passes this activity to platform.init and case 36 calls platform.login. Any
            // other value is logged and then ignored.
            switch (msg.what) {
                case 57:
                    platform.init(GameActivity.this);
                    break;
                case 25:
                    webView.loadUrl(URLS);
                    break;
                case 36:
                    platform.login();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the WebView and platform exist, so code that runs during the rest of onCreate
        // can already reach this activity.
        instance = this;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only the @JavascriptInterface methods below are reachable from the page.
        webView.addJavascriptInterface(this, "dragon");
        setContentView(webView);
        // The platform is created only after the WebView is the content view. From this point on,
        // the handler and every lifecycle method can use it.
        platform = new SDKPlatform();
        platform.onCreate(this);
    }

    /** Called by the page on its own thread; the platform works on the main thread. */
    @JavascriptInterface
    public void pay(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platform.pay(json);
            }
        });
    }

    /**
     * Same hand-off as pay: the page's statistics JSON goes unchanged to platform.tongji on the
     * main thread.
     */
    @JavascriptInterface
    public void tongji(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                platform.tongji(json);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The system handling runs first and the platform second; every lifecycle forward below
        // keeps that order.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        platform.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        platform.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        platform.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        platform.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        platform.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        platform.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        platform.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(this, requestCode, resultCode, data);
    }
}
