/*
 * Runs two launches of the game against the SDK server from SdkTestSupport and logs each step
 * instead of asserting. The first launch grants phone-state permission and logs in as a guest. The
 * second opens the login again and waits for the game page. It then logs whether both game URLs
 * carry the same userId and userName.
 */
package com.jalneto.dragon.m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peldevik.overseas.sdk.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.SdkTestSupport;

/**
 * Starts the game as a player would, not a test (mvn test skips it):
 * mvn -q test -Dtest=StartGame -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    private static final String TAG = "StartGame";

    @Test
    public void start() throws Exception {
        SdkTestSupport.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.server(app);
        ActivityController<GameActivity> first = launch();
        Log.i(TAG, "asked for " + shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0] + ": granting");
        // Removes the permission request from the started-activity queue so that openLogin picks
        // up the login intent.
        shadowOf(first.get()).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        first.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        LoginActivity form = openLogin(first.get());
        Log.i(TAG, "login form shown: clicking the guest button");
        form.findViewById(R.id.cmge_login_guest).performClick();
        String guestUrl = waitForGame(first.get());
        // Only the activity is destroyed; the application and its stored data remain, so the
        // second launch sees whatever the first one saved.
        first.pause().stop().destroy();

        GameActivity second = launch().get();
        form = openLogin(second);
        // Nothing is clicked on the second form; waitForGame then expects the game page to load
        // without it.
        Log.i(TAG, "second launch, login form shown: " + (form.findViewById(R.id.cmge_login_guest) != null));
        String url = waitForGame(second);
        Log.i(TAG, "same guest account signed back in: " + userOf(url).equals(userOf(guestUrl)));
    }

    /** the userId and userName parameters of a game URL */
    private static String userOf(String url) {
        // A pattern matching the whole URL leaves only the captured value, and an absent parameter
        // returns the URL unchanged. Example: "g?userId=7&userName=a" gives "7 a".
        String userId = url.replaceAll(".*[?&]userId=([^&]*).*", "$1");
        return userId + " " + url.replaceAll(".*[?&]userName=([^&]*).*", "$1");
    }

    /** Runs the login screen the game started. */
    private LoginActivity openLogin(final GameActivity game) throws Exception {
        SdkTestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent login = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    private ActivityController<GameActivity> launch() {
        Log.i(TAG, "launching GameActivity");
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    private String waitForGame(final GameActivity game) throws Exception {
        // Polls until the WebView records a loaded URL, which is the game page with the player's
        // parameters.
        SdkTestSupport.waitUntil(() -> shadowOf(game.webView).getLastLoadedUrl() != null);
        Log.i(TAG, "game page loaded in the WebView: " + shadowOf(game.webView).getLastLoadedUrl());
        return shadowOf(game.webView).getLastLoadedUrl();
    }
}
