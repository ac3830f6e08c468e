/*
 * Tests the floating button the SDK shows over the game, and its menu. setUp logs a new guest in
 * on the local server, marks the SDK logged in and shows the button at x 0, y 100; the tests then
 * drive it through its window manager, touch events fed straight to onTouchEvent, accelerometer
 * events and menu item clicks, following each click to the activity it starts through the
 * application.
 */
package com.peldevik.overseas.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalneto.dragon.m.R;
import com.peldevik.overseas.sdk.CmgeSdkManager;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.storage.LoginPrefs;
import com.peldevik.overseas.sdk.common.util.DisplayUtil;
import com.peldevik.overseas.sdk.login.session.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DragonControllerViewTest {
    private Activity activity;
    private DragonControllerView dragon;
    private LoginResult login;

    /** Logs a new guest in as the game does, then shows the button with shake on as SDKPlatform does. */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.server(activity);
        // The name is g plus up to nine digits from the clock, so every setUp registers a new
        // guest rather than one an earlier test has bound.
        LoginManager.getInstance().loginWithAccount(activity, "g" + System.nanoTime() % 1000000000, "", false, LoginTypes.GUEST,
                (code, msg, result) -> login = result, false, false);
        SdkTestSupport.waitUntil(() -> login != null);
        // The test sets the flag itself; once it is cleared, as onGameQuit does,
        // showDragonController adds no button.
        LoginTypes.isLoggedIn = true;
        CmgeSdkManager.getInstance().showDragonController(activity, 0, 100, true);
        dragon = DragonControllerView.getInstance(activity);
    }

    private List<View> windows() {
        // The views the button added through its window manager: the button itself and, when open,
        // its menu.
        return ((ShadowWindowManagerImpl) shadowOf(dragon.windowManager)).getViews();
    }

    private void touch(int action, int x, int y) {
        // Times are zero and the event goes straight to the view, so no window dispatch or hit
        // test comes in between.
        dragon.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private Intent click(View item) {
        item.performClick();
        // Items start their screens through the application, so the intent is read from the
        // application's shadow.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void buttonFollowsPauseResumeAndQuit() {
        assertTrue(windows().contains(dragon));
        CmgeSdkManager.getInstance().hideDragonController(activity);
        assertFalse(windows().contains(dragon));
        CmgeSdkManager.getInstance().showDragonController(activity, 0, 300);
        assertTrue(windows().contains(dragon));
        CmgeSdkManager.getInstance().onGameQuit(activity);
        CmgeSdkManager.getInstance().showDragonController(activity, 0, 300);
        assertFalse(windows().contains(dragon));
    }

    @Test
    public void tapOpensAndClosesMenu() {
        // (10, 110) falls inside the button shown at y 100; one tap opens the menu in its own
        // window and a second closes it.
        tap(10, 110);
        assertTrue(windows().contains(dragon.menu));
        tap(10, 110);
        assertFalse(windows().contains(dragon.menu));
    }

    @Test
    public void dragDocksAtNearerEdge() {
        touch(MotionEvent.ACTION_DOWN, 10, 110);
        // Moving from x 10 to 250 and lifting docks the button at the right edge: its x becomes
        // the window width less 40 dp.
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        touch(MotionEvent.ACTION_UP, 250, 200);
        assertEquals(dragon.getWindow_width() - DisplayUtil.dpToPx(activity, 40), dragon.getWMParams().x);
    }

    @Test
    public void idleDocksHalfHiddenUntilTapped() {
        // Five idle seconds with no touch swap the full icon for the half-hidden one; a tap then
        // brings the icon back without opening the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, dragon.hideIcon.getVisibility());
        assertEquals(View.GONE, dragon.icon.getVisibility());
        tap(5, 110);
        assertEquals(View.VISIBLE, dragon.icon.getVisibility());
        assertFalse(windows().contains(dragon.menu));
    }

    /** Samples count every 500 ms, a toggle at most every 2 s. */
    @Test
    public void strongShakeHidesAndShows() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // x acceleration runs 0, 20, 0, 20 with gravity on z. The first weak sample leaves the
        // button shown, the strong one hides it, the weak one leaves it hidden, and the last
        // strong one comes 510 + 1600 = 2110 ms after the hide, past 2 s, so it shows the button
        // again.
        int[] visibility = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 4; i++) {
            Thread.sleep(i == 3 ? 1600 : 510);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {i % 2 * 20, 0, 9.8f}).build());
            assertEquals(visibility[i], dragon.getVisibility());
        }
    }

    @Test
    public void accountAndMoreGamesOpenAccountView() {
        Intent account = click(dragon.menu.accountItem);
        // The account item asks for view 1, and the button leaves the window list.
        assertEquals(1, account.getIntExtra("mc_view_id", 0));
        assertFalse(windows().contains(dragon));
        Intent more = click(dragon.menu.moreGameItem);
        assertFalse(more.hasExtra("mc_view_id"));
        // More games carries no view id; the screen it opens shows the guest's name and user id.
        String text = open(ManagementCenterActivity.class, more).message.getText().toString();
        assertTrue(text, text.contains(login.userName) && text.contains(login.userId));
    }

    @Test
    public void bindFormRefusesBadOrTakenNameThenBindsAndHidesItem() throws Exception {
        // measureMenu refreshes the bind item: shown for the unbound guest, hidden once the bind
        // succeeds.
        dragon.menu.measureMenu();
        assertEquals(View.VISIBLE, dragon.menu.bindItem.getVisibility());
        ManagementCenterActivity form = open(ManagementCenterActivity.class, click(dragon.menu.bindItem));
        form.submit.performClick();
        assertEquals(activity.getString(R.string.cmge_rule_name_empty), form.message.getText().toString());
        // The guest's own name is already taken on the server, so the bind fails; a fresh name
        // then closes the form.
        form.bindName.setText(login.userName);
        form.bindPassword.setText("secret123");
        form.submit.performClick();
        SdkTestSupport.waitUntil(() -> form.message.getText().toString().equals(activity.getString(R.string.cmge_mc_bind_failed)));
        form.bindName.setText("b" + System.nanoTime() % 1000000000);
        form.submit.performClick();
        SdkTestSupport.waitUntil(form::isFinishing);
        dragon.menu.measureMenu();
        assertEquals(View.GONE, dragon.menu.bindItem.getVisibility());
    }

    @Test
    public void servicesOpensMailCenterPageOrServiceViews() {
        String center = "http://127.0.0.1/center", service = "http://127.0.0.1/service";
        LoginPrefs.setServiceEmail(activity, "help@example.com");
        LoginPrefs.setServiceCenterUrl(activity, center);
        tap(10, 110);
        // With an email set but no app answering mailto, services opens the center page in
        // MultifunctionalActivity and closes the menu.
        Intent page = click(dragon.menu.servicesItem);
        assertFalse(windows().contains(dragon.menu));
        WebView web = (WebView) ((ViewGroup) open(MultifunctionalActivity.class, page).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(center, shadowOf(web).getLastLoadedUrl());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "mail.Compose";
        // Once an app answers the mailto intent, services sends mail instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@example.com")), mailApp);
        assertEquals(Intent.ACTION_SENDTO, click(dragon.menu.servicesItem).getAction());

        LoginPrefs.setServiceEmail(activity, "");
        LoginPrefs.setServiceUrl(activity, service);
        // No email but a service url gives view 6, which loads that url.
        Intent view6 = click(dragon.menu.servicesItem);
        assertEquals(6, view6.getIntExtra("mc_view_id", 0));
        web = (WebView) ((ViewGroup) open(ManagementCenterActivity.class, view6).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(service, shadowOf(web).getLastLoadedUrl());

        LoginPrefs.setServiceUrl(activity, "");
        // With neither set, view 2 shows a message holding the center url.
        Intent view2 = click(dragon.menu.servicesItem);
        assertEquals(2, view2.getIntExtra("mc_view_id", 0));
        assertTrue(open(ManagementCenterActivity.class, view2).message.getText().toString().contains(center));
    }
}
