/*
 * The game's callback is kept in a static field because an Intent cannot carry it, and deliver
 * clears that field on first use. onCreate either signs in from the saved account or builds the
 * form. The form's buttons go through onClick to LoginManager, with this activity as the
 * ILoginCallback. Every result returns to callback, which ends the screen on success or shows the
 * message on the form. The form's views are null until showForm runs.
 */
package com.peldevik.overseas.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.data.AccountInfo;
import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.util.NetworkUtil;
import com.peldevik.overseas.sdk.login.session.AccountValidator;
import com.peldevik.overseas.sdk.login.session.LoginManager;
import com.peldevik.overseas.sdk.login.third.ThirdLoginFactory;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**
 * 登录页面: logs in at once with the saved login when asked, else (or when that fails) shows
 * the form. Success reaches the game's callback with 0 and closes the screen; back is the
 * player quitting (-2).
 */
public class LoginActivity extends Activity implements View.OnClickListener, ILoginCallback {
    /** the game's callback, which an Intent cannot carry; handed on once */
    private static ILoginCallback loginCallback;

    /**
     * Null whenever the form was never built, as happens on an auto-login path that has not
     * failed.
     */
    private EditText nameEdit, passwordEdit;
    private TextView messageView;

    /**
     * @param showForm show the form even when autoLogin is asked
     */
    public static void start(Activity activity, boolean autoLogin, ILoginCallback callback, boolean showForm) {
        // Each start overwrites the stored callback, so a second start before delivery replaces
        // the first caller.
        loginCallback = callback;
        Intent intent = new Intent(activity, LoginActivity.class);
        // For example, autoLogin true with showForm false puts true here, while showForm true
        // always gives false.
        intent.putExtra("autoLogin", autoLogin && !showForm);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Third-party logins are initialised before any login path runs, including the automatic
        // ones.
        ThirdLoginFactory.getInstance().init(this);
        // The saved account is read only when autoLogin was requested; otherwise saved stays null
        // and the form is shown.
        AccountInfo saved = getIntent().getBooleanExtra("autoLogin", false) ? LoginManager.getInstance().getSavedAccount(this) : null;
        if (saved != null && saved.loginType == LoginTypes.ACCOUNT) {
            LoginManager.getInstance().autoLogin(this, this);
        } else if (saved != null) { // a guest or third-party login signs the same account back in
            // The saved password is passed as the credential, which for a quick-start account
            // holds its token.
            LoginManager.getInstance().loginWithAccount(this, saved.name, saved.password, false, saved.loginType, this, false, false);
        } else {
            showForm();
        }
    }

    private void showForm() {
        setContentView(ResUtil.getLayoutId(this, "cmge_login_activity"));
        nameEdit = (EditText) findViewById(ResUtil.getId(this, "cmge_login_name"));
        passwordEdit = (EditText) findViewById(ResUtil.getId(this, "cmge_login_password"));
        messageView = (TextView) findViewById(ResUtil.getId(this, "cmge_login_message"));
        // All four buttons share onClick, which treats any view that is neither submit nor guest
        // as a third-party button.
        for (String button : new String[]{"cmge_login_submit", "cmge_login_guest", "cmge_login_third_first", "cmge_login_third_second"}) {
            findViewById(ResUtil.getId(this, button)).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final LoginManager manager = LoginManager.getInstance();
        // The network check comes before every button, so no request starts while offline.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            messageView.setText(ResUtil.getStringId(this, "cmge_no_netwrok_connected"));
        } else if (id == ResUtil.getId(this, "cmge_login_submit")) {
            String name = nameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            int rule = AccountValidator.checkEmail(name, this) == AccountValidator.VALID
                    ? AccountValidator.VALID : AccountValidator.checkUserName(name, this);
            if (rule == AccountValidator.VALID) {
                rule = AccountValidator.checkPassword(password, this);
            }
            if (rule != AccountValidator.VALID) {
                // A rule result other than VALID goes to setText(int), so it is read as a string
                // resource id.
                messageView.setText(rule);
                return;
            }
            manager.loginWithAccount(this, name, password, false, LoginTypes.ACCOUNT, this, false, false);
        } else if (id == ResUtil.getId(this, "cmge_login_guest")) {
            // A guest signs in with the device id as its name and an empty password.
            manager.loginWithAccount(this, AppInfoUtil.getDeviceId(this), "", false, LoginTypes.GUEST, this, false, false);
        } else {
            // Any button other than the first third-party one, here the second, maps to
            // LOGIN_MODE_SECONDARY and THIRD_SECOND.
            final boolean first = id == ResUtil.getId(this, "cmge_login_third_first");
            manager.loginByType(this, first ? LoginManager.LOGIN_MODE_PRIMARY : LoginManager.LOGIN_MODE_SECONDARY,
                    new LoginManager.ResultCallback() {
                        @Override
                        public void onResult(boolean result, String message, String account, String token) {
                            if (result) {
                                // The account and token returned by the third-party login are then
                                // used as the name and password of a normal SDK login.
                                manager.loginWithAccount(LoginActivity.this, account, token, false,
                                        first ? LoginTypes.THIRD_FIRST : LoginTypes.THIRD_SECOND, LoginActivity.this, false, false);
                            } else {
                                messageView.setText(message);
                            }
                        }
                    });
        }
    }

    @Override
    public void callback(int resultCode, String msg, LoginResult result) {
        if (resultCode == 0) {
            // The screen finishes before delivery, and deliver clears the stored callback.
            finish();
            deliver(0, msg, result);
            return;
        }
        // A failed auto-login never built the form, so it is built here before the message is
        // written.
        if (messageView == null) {
            showForm();
        }
        messageView.setText(msg);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Back always ends the screen and reports -2, even during a login still in progress.
        deliver(-2, "USER_QUIT", null);
    }

    /**
     * Reads and clears the callback before invoking it, so a later success or back press after
     * delivery reaches nobody. Each start is therefore answered at most once.
     */
    private static void deliver(int resultCode, String msg, LoginResult result) {
        ILoginCallback callback = loginCallback;
        loginCallback = null;
        if (callback != null) {
            callback.callback(resultCode, msg, result);
        }
    }
}
