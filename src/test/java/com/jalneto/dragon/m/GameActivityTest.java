/*
 * Robolectric tests of the game's launch flow against the SDK server that SdkTestSupport provides.
 * They cover the phone-state permission request, the login screen the game opens, the game URL
 * after a guest login, and the page's JavaScript interface for paying and reporting roles. A
 * shadow of AppsFlyerLibCore replaces event tracking so each test can read the events sent. setUp
 * resets SDK state, the server, the billing switch and the recorded events before every test.
 */
package com.jalneto.dragon.m;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLibCore;
import com.peldevik.overseas.sdk.login.LoginActivity;
import com.tencent.android.tpush.XGPushConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBilling;
import sdkserver.SdkServer;
import testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.ShadowAppsFlyer.class)
public class GameActivityTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * An order in the page's single-quoted JSON form; the pay test renames its username key to
     * make an incomplete order.
     */
    private static final String ORDER = "{orderNo:'o1',amount:'12999',Subject:'Gems',extraInfo:'',roleid:'r1',"
            + "rolename:'Ann',rolelevel:'3',serverid:'s1',servername:'S1',rolevip:'0',partId:'p',balance:'0',"
            + "productid:'gems_1',itemid:'i',username:'u'}";
    /**
     * A role report template: SCENE and LEVEL are replaced on each call with the scene name and
     * the role level.
     */
    private static final String ROLE = "{sceneId:'SCENE',roleId:'r9',roleName:'Bo',roleLevel:'LEVEL',zoneId:'z',"
            + "zoneName:'Z',balance:'0',Vip:'0',partyName:'',roleCtiem:'0',roleLeveMTimE:'0',power:'1'}";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;

    /** Records what SDKPlatform hands to AppsFlyer. */
    @Implements(AppsFlyerLibCore.class)
    public static class ShadowAppsFlyer {
        /**
         * Keyed by event name, so repeating an event replaces its values but keeps its first
         * position, which the order check at the end of the role test relies on.
         */
        static final Map<String, Map<String, Object>> events = new LinkedHashMap<>();

        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> values) {
            events.put(name, values);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        server = SdkTestSupport.server(app);
        StoreBilling.setPaysForTest(false);
        // The map is static, so it is cleared here to keep one test's events out of the next.
        ShadowAppsFlyer.events.clear();
    }

    /** Launches the game, answers the phone-state request as the user would (no answer: cancelled); returns the login it opens. */
    private Intent start(int... answer) throws Exception {
        // setup() takes the activity to resumed, where the game must already have asked for
        // READ_PHONE_STATE.
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(PHONE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // After this, the next started activity must be the login screen.
        shadowOf(game).clearNextStartedActivities(); // the permission request
        // Only a granted answer changes the app's permission state; a denied answer or no answer
        // leaves it ungranted.
        if (answer.length > 0 && answer[0] == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(PHONE);
        }
        // No answer sends empty arrays, the form Android uses when the request is cancelled.
        game.onRequestPermissionsResult(1, answer.length > 0 ? new String[] {PHONE} : new String[0], answer);
        // The login may start after this call returns, so the test waits for it.
        SdkTestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent login = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    private String loginAsGuest(Intent login) throws Exception {
        // Clicking the guest button runs the quick-start login; the game's WebView then loads the
        // game URL, which this returns once it is recorded.
        Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewById(R.id.cmge_login_guest).performClick();
        final WebView web = GameActivity.instance.webView;
        SdkTestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The game page's JavaScript interface. */
    private GameActivity page() {
        // The game registers itself as the JavaScript object named dragon, so calling this
        // activity's methods does what the page's script would do.
        return (GameActivity) shadowOf(GameActivity.instance.webView).getJavascriptInterface("dragon");
    }

    @Test
    public void startOpensTheLoginWhateverThePhoneStateAnswerAndLoadsTheGameWithThePushToken() throws Exception {
        // Cancelled, denied and granted answers must each still lead to the login; the push token
        // stays empty until permission is granted and then appears in the game URL.
        start();
        start(PERMISSION_DENIED);
        assertEquals("", XGPushConfig.getToken(app));
        String url = loginAsGuest(start(PERMISSION_GRANTED));
        String token = XGPushConfig.getToken(app);
        // The token must sit between & separators, so it is neither the first nor the last
        // parameter.
        assertTrue(url, token.length() > 0 && url.startsWith(GameEnvironment.GAMEURL + "?userId=")
                && url.contains("&pushToken=" + token + "&"));
    }

    @Test
    public void quittingTheLoginOpensItAgain() throws Exception {
        // Pressing back on the login must make GameActivity start the login again.
        Robolectric.buildActivity(LoginActivity.class, start(PERMISSION_GRANTED)).setup().get().onBackPressed();
        SdkTestSupport.waitUntil(() -> shadowOf(GameActivity.instance).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(GameActivity.instance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payBuysOnlyAFullOrderAndSendsThePurchaseOnlyWhenPaid() throws Exception {
        // userId is taken from the game URL so the purchase event can be checked against the same
        // player.
        String userId = Uri.parse(loginAsGuest(start(PERMISSION_GRANTED))).getQueryParameter("userId");
        page().pay(ORDER);
        // With billing set to fail, the toast shows a statusCode of -1 and no AppsFlyer event is
        // sent.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("statusCode=-1"));
        assertTrue(ShadowAppsFlyer.events.isEmpty());

        StoreBilling.setPaysForTest(true);
        // An order without the username key must not be paid: no new toast appears, so the count
        // stays at one from the failed payment.
        page().pay(ORDER.replace("username", "user"));
        assertEquals(1, ShadowToast.shownToastCount());
        page().pay(ORDER);
        Map<String, Object> event = ShadowAppsFlyer.events.get(AFInAppEventType.PURCHASE);
        // The amount 12999 must become revenue "129" in TWD, that is 12999 / 100 = 129.99 with the
        // fraction dropped; the customer id is the game's client id and af_platformId the login's
        // userId.
        assertEquals(Arrays.asList("129", "TWD", GameEnvironment.UserAccountInfoClientId, "r1", userId, "gems_1"),
                Arrays.asList(event.get(AFInAppEventParameterName.REVENUE), event.get(AFInAppEventParameterName.CURRENCY),
                        event.get(AFInAppEventParameterName.CUSTOMER_USER_ID), event.get("af_roleId"),
                        event.get("af_platformId"), event.get(AFInAppEventParameterName.CONTENT_ID)));
    }

    @Test
    public void tongjiRecordsTheRoleForEverySceneAndSendsOnlyTheMilestones() throws Exception {
        start(PERMISSION_GRANTED);
        // Counting from the current size leaves out any roles recorded before these calls.
        final int before = server.recordedRoles().size();
        // Scene and level pairs: five reports in all, two of them levelUp.
        String[] scenes = {"levelUp", "4", "levelUp", "5", "createRole", "1", "firstEnterCity", "1", "enterGame", "1"};
        for (int i = 0; i < scenes.length; i += 2) {
            page().tongji(ROLE.replace("SCENE", scenes[i]).replace("LEVEL", scenes[i + 1]));
        }
        // Every scene must be recorded on the server, giving five new entries, the last of them
        // for role r9.
        SdkTestSupport.waitUntil(() -> server.recordedRoles().size() == before + 5);
        assertTrue(server.recordedRoles().get(before + 4).containsValue("r9"));
        // Five reports must give exactly these three event names in first-sent order; both levelUp
        // reports can add only one af_level key because the map is keyed by name.
        assertEquals(Arrays.asList("af_level", "af_createrole", "af_login"), new ArrayList<>(ShadowAppsFlyer.events.keySet()));
        Map<String, Object> event = ShadowAppsFlyer.events.get("af_level");
        // No login runs in this test, and the expected af_platformId is empty.
        assertEquals(Arrays.asList(GameEnvironment.UserAccountInfoClientId, "r9", ""),
                Arrays.asList(event.get(AFInAppEventParameterName.CUSTOMER_USER_ID), event.get("af_roleId"), event.get("af_platformId")));
    }
}
