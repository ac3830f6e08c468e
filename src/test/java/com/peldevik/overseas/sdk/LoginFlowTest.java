/*
 * Drives the SDK login from a plain Activity acting as the game, against the local SDK server that
 * SdkTestSupport starts: the account form, guest, auto login, third-party buttons, the account
 * list, user info and background init, then bad entries, no network, back and a failing login
 * type. Results come through recorder into code, message and result; awaitLogin waits on the main
 * looper for a success and clears code, so each later wait needs a new callback.
 */
package com.peldevik.overseas.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalneto.dragon.m.R;
import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.storage.LoginPrefs;
import com.peldevik.overseas.sdk.login.LoginActivity;
import com.peldevik.overseas.sdk.login.session.AccountStorage;
import com.peldevik.overseas.sdk.login.session.LoginApiClient;
import com.peldevik.overseas.sdk.login.session.LoginManager;
import com.peldevik.overseas.sdk.login.response.AuthResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testsupport.SdkTestSupport;

/** The login paths against the SDK server stand-in, then their error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private Activity game;
    private Integer code;
    private String message;
    private LoginResult result;
    /**
     * Null until an answer arrives; tests set it back to null before waiting on the next one.
     */
    private volatile Boolean ok;
    private List<String> names;
    private final ILoginCallback recorder = (c, msg, r) -> {
        code = c;
        message = msg;
        result = r;
    };
    private final IOperationThirdCallback listRecorder = (success, msg, accountNames) -> {
        ok = success;
        names = accountNames;
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.server(game);
    }

    private LoginActivity open(boolean autoLogin) {
        LoginActivity.start(game, autoLogin, recorder, false);
        // start only asks the game to open the screen; the intent it fired is taken from the
        // game's shadow and built into a live LoginActivity.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private void submit(LoginActivity form, String name, String password) {
        ((EditText) form.findViewById(R.id.cmge_login_name)).setText(name);
        ((EditText) form.findViewById(R.id.cmge_login_password)).setText(password);
        form.findViewById(R.id.cmge_login_submit).performClick();
    }

    private LoginResult awaitLogin() throws Exception {
        SdkTestSupport.waitUntil(() -> code != null);
        // The server's message is the failure text, so a refused login shows why.
        assertEquals(message, 0, (int) code);
        code = null;
        return result;
    }

    @Test
    public void launchInitialisesThenFormLogsInByAccount() throws Exception {
        // A new account made on the server; its token serves as the form password.
        AuthResponse account = LoginApiClient.from(game).requestAuth();
        CmgeSdkManager.getInstance().launchLoginActivity(game, recorder, true);
        // launchLoginActivity initialises first, so the screen starts only later; the stored
        // service email shows that initialisation ran.
        SdkTestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertFalse(LoginPrefs.getServiceEmail(game).isEmpty());
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        submit(form, account.data.accountName, account.data.token);

        LoginResult login = awaitLogin();
        assertEquals(account.data.accountName, login.userName);
        assertEquals(AppInfoUtil.getUserId(game), login.userId);
        // The user id matches the one the SDK stored, and sign and timestamp, the latter from the
        // server's extra JSON, came back filled.
        assertFalse(login.sign.isEmpty() || login.timestamp.isEmpty());
        assertTrue(LoginTypes.isLoggedIn);
        assertTrue(form.isFinishing());
    }

    @Test
    public void guestComesBackAtOnceAsItselfThenQuickStartThenSavedAccount() throws Exception {
        open(false).findViewById(R.id.cmge_login_guest).performClick();
        LoginResult guest = awaitLogin();
        // A guest signs in under the device id.
        assertEquals(AppInfoUtil.getDeviceId(game), guest.userName);

        // With auto login the saved guest logs straight back in and the form is never shown, so
        // its name field is absent.
        LoginActivity again = open(true);
        LoginResult back = awaitLogin();
        assertNull(again.findViewById(R.id.cmge_login_name));
        assertEquals(guest.userName, back.userName);
        assertEquals(guest.userId, back.userId);
        assertEquals(LoginTypes.GUEST, LoginPrefs.getLoginType(game));

        // autoLogin through LoginManager gives the last saved account; opening the screen with
        // auto login then picks that account, now stored as ACCOUNT type.
        LoginManager.getInstance().autoLogin(game, recorder);
        String quickName = awaitLogin().userName;
        assertEquals(AccountStorage.findLast(game).name, quickName);

        open(true);
        assertEquals(quickName, awaitLogin().userName);
        assertEquals(LoginTypes.ACCOUNT, LoginPrefs.getLoginType(game));
    }

    @Test
    public void eachThirdPartyButtonLogsIn() throws Exception {
        int[] buttons = {R.id.cmge_login_third_first, R.id.cmge_login_third_second};
        int[] types = {LoginTypes.THIRD_FIRST, LoginTypes.THIRD_SECOND};
        for (int i = 0; i < 2; i++) {
            open(false).findViewById(buttons[i]).performClick();
            // Each third-party login is expected to give a name ending in the device id and to
            // store its own login type, 3 then 4.
            assertTrue(awaitLogin().userName.endsWith(AppInfoUtil.getDeviceId(game)));
            assertEquals(types[i], LoginPrefs.getLoginType(game));
        }
    }

    @Test
    public void accountListLogsInByNameAndRemoves() throws Exception {
        AuthResponse account = LoginApiClient.from(game).requestAuth();
        String name = account.data.accountName;
        LoginManager manager = LoginManager.getInstance();
        manager.loginWithAccount(game, name, account.data.token, false, LoginTypes.ACCOUNT, recorder, false, false);
        awaitLogin();

        // Lists the accounts known for the name; the one just logged in must be among them, then
        // logging in by that name alone works.
        manager.operateAccount(game, 1, 0, 1, "list", name, null, listRecorder, false);
        SdkTestSupport.waitUntil(() -> ok != null);
        assertTrue(names.contains(name));
        manager.loginByAccountName(game, name, recorder);
        assertEquals(name, awaitLogin().userName);

        ok = null;
        // Deleting needs the account's token; afterwards a fresh listing, asked with the last flag
        // set, may come back null or without the name.
        manager.operateAccount(game, 1, 0, 2, "delete", name, account.data.token, listRecorder, false);
        SdkTestSupport.waitUntil(() -> ok != null);
        assertTrue(ok);
        ok = null;
        manager.operateAccount(game, 1, 0, 1, "list", name, null, listRecorder, true);
        SdkTestSupport.waitUntil(() -> ok != null);
        assertTrue(names == null || !names.contains(name));
    }

    @Test
    public void queryUserInfoKeepsTheFetchedAccount() throws Exception {
        AuthResponse first = LoginApiClient.from(game).requestAuth();
        // A second account follows the first, so the stored name proves the query, not the last
        // request, set it.
        LoginApiClient.from(game).requestAuth();
        LoginManager.getInstance().queryUserInfo(game, first.data.accountName, first.data.token);
        SdkTestSupport.waitUntil(() -> first.data.accountName.equals(AppInfoUtil.getAccountName(game)));
    }

    @Test
    public void initInBackgroundStoresTheServiceSettings() throws Exception {
        LoginManager.getInstance().initInBackground(game.getApplication(), (success, desc) -> ok = success);
        SdkTestSupport.waitUntil(() -> ok != null);
        assertTrue(ok);
        assertTrue(LoginPrefs.getServiceUrl(game).startsWith("http://127.0.0.1"));
        assertFalse(LoginPrefs.getServiceCenterUrl(game).isEmpty() || LoginPrefs.getMailBody(game).isEmpty());
    }

    @Test
    public void formRefusesBadEntriesWithoutRequestAndShowsWrongPassword() throws Exception {
        LoginActivity form = open(false);
        TextView shown = form.findViewById(R.id.cmge_login_message);
        // Each row is name, password and the expected rule resource: an empty name, a name
        // starting with a digit, and a one-character password.
        String[][] entries = {{"", "secret1", "cmge_rule_name_empty"}, {"9lives", "secret1", "cmge_rule_name"},
                {"alice_ok", "x", "cmge_rule_password"}};
        for (String[] entry : entries) {
            submit(form, entry[0], entry[1]);
            // No condition marks the end of a refusal, so a fixed pause then an idle main looper
            // lets any posted message show before the check.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            int rule = form.getResources().getIdentifier(entry[2], "string", form.getPackageName());
            assertEquals(form.getString(rule), shown.getText().toString());
        }

        // A real account with a wrong password shows the server's text on the form, sends no login
        // callback and keeps the form open.
        submit(form, LoginApiClient.from(game).requestAuth().data.accountName, "wrong1pass");
        SdkTestSupport.waitUntil(() -> "Wrong password".equals(shown.getText().toString()));
        assertNull(code);
        assertFalse(form.isFinishing());
    }

    @Test
    public void noNetworkRefusesFormAndAccountList() throws Exception {
        // With no active network the guest button and the account list both refuse at once: no
        // wait comes before their checks.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String noNetwork = game.getString(R.string.cmge_no_netwrok_connected);
        LoginActivity form = open(false);
        form.findViewById(R.id.cmge_login_guest).performClick();
        assertEquals(noNetwork, ((TextView) form.findViewById(R.id.cmge_login_message)).getText().toString());

        LoginManager.getInstance().operateAccount(game, 1, 0, 1, "list", "anyone", null, listRecorder, false);
        // The list answers false before the call returns, and no login callback is made.
        assertFalse(ok);
        assertNull(code);
    }

    @Test
    public void backIsUserQuitAndUnknownTypeFails() throws Exception {
        LoginActivity form = open(false);
        form.onBackPressed();
        // Back gives -2 with USER_QUIT and closes the screen.
        assertEquals(-2, (int) code);
        assertEquals("USER_QUIT", message);
        assertTrue(form.isFinishing());

        // Type 3 fails with SDK_LOGIN_FAILED before loginByType returns, since ok is checked
        // without waiting.
        LoginManager.getInstance().loginByType(game, 3, (success, msg, account, token) -> {
            ok = success;
            message = msg;
        });
        assertFalse(ok);
        assertEquals("SDK_LOGIN_FAILED", message);
    }
}
