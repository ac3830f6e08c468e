/*
 * A process-wide singleton that runs the SDK's login and initialisation flows for an Android
 * activity. Most entry points build a BaseTask: its fetchResult makes the network or init call,
 * and its onResult stores credentials through AccountStorage and LoginPrefs and answers the
 * caller's callback. operateAccount, initSdk, loginWithAccount and loginWithCredentials share one
 * progressDialog field. Each dismisses any dialog still showing, may show a new cancellable one,
 * and reports "USER_QUIT" if the user cancels it. The account list fetched by operateAccount stays
 * in savedAccounts so that loginByAccountName can search it later. Third-party logins instead go
 * through ICmgeThirdLogin handlers obtained from ThirdLoginFactory.
 */
package com.peldevik.overseas.sdk.login.session;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.peldevik.overseas.sdk.ICallback;
import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.IOperationThirdCallback;
import com.peldevik.overseas.sdk.InitResult;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.SdkInitializer;
import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.data.AccountInfo;
import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.storage.LoginPrefs;
import com.peldevik.overseas.sdk.common.data.UserInfo;
import com.peldevik.overseas.sdk.common.util.BaseTask;
import com.peldevik.overseas.sdk.common.util.NetworkUtil;
import com.peldevik.overseas.sdk.common.util.StringResUtil;
import com.peldevik.overseas.sdk.common.views.DialogUtil;
import com.peldevik.overseas.sdk.login.LoginActivity;
import com.peldevik.overseas.sdk.login.model.SavedAccount;
import com.peldevik.overseas.sdk.login.response.AccountListResponse;
import com.peldevik.overseas.sdk.login.response.AuthResponse;
import com.peldevik.overseas.sdk.login.response.LoginInfoResponse;
import com.peldevik.overseas.sdk.login.third.ThirdLoginFactory;
import com.peldevik.overseas.sdk.utils.ResUtil;
import com.peldevik.reflex.tools.ICmgeThirdLogin;
import com.peldevik.reflex.tools.ILoginCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录
 */
public class LoginManager {
    /**
     * Values accepted as loginMode by loginByType; any other value fails at once with
     * "SDK_LOGIN_FAILED".
     */
    public static final int LOGIN_MODE_PRIMARY = 1;
    public static final int LOGIN_MODE_SECONDARY = 2;

    /**
     * Outcome of a third-party login. On success message is "SUCCEEDED" and account and token
     * carry what the handler reported; on failure both are null and message is "SDK_LOGIN_FAILED".
     */
    public static interface ResultCallback {
        void onResult(boolean result, String message, String account, String token);
    }

    /**
     * Created lazily by getInstance. That method is synchronized on the class, so two threads
     * cannot create two instances.
     */
    private static LoginManager instance;

    /**
     * Handlers fetched by loginByType. Holding them in fields keeps each handler reachable after
     * loginByType returns, while its login callback may still be pending.
     */
    private ICmgeThirdLogin thirdLoginSecondary = null;
    private ICmgeThirdLogin thirdLoginFirst = null;
    private ICmgeThirdLogin thirdLoginFifth = null;
    private ICmgeThirdLogin thirdLoginThird = null;
    private ICmgeThirdLogin thirdLoginFourth = null;

    /**
     * The most recently started task of each kind. A new call of the same entry point overwrites
     * the field, and the dialog cancel listeners and finalize cancel whichever task the field
     * holds at that moment.
     */
    private BaseTask<AccountListResponse> accountListTask = null;
    private BaseTask<AuthResponse> loginTask = null;
    private BaseTask<InitResult> initTask = null;

    private BaseTask<LoginInfoResponse> loginPrepareTask = null;
    /**
     * Display names of savedAccounts, rebuilt when operateAccount runs with typeId 1. The field is
     * never reassigned, so the callback receives this same list object, and a later typeId 1 call
     * clears and refills what the caller holds.
     */
    private List<String> accountNames = new ArrayList<String>();
    /**
     * Accounts from the last successful operateAccount response; loginByAccountName looks names up
     * here.
     */
    private List<SavedAccount> savedAccounts = new ArrayList<SavedAccount>();
    /**
     * One dialog shared by every flow. Each flow dismisses the previous dialog before showing its
     * own, so at most one is kept here.
     */
    private Dialog progressDialog = null;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {

        if (instance == null) {
            instance = new LoginManager();
        }

        return instance;
    }

    /**
     * Rebuilds the last used credentials without any network call. The stored login type picks the
     * source: ACCOUNT logins read name and password from AccountStorage, while other types use
     * only the name kept in LoginPrefs. Returns null when no login type is stored (0 or less) or
     * no usable name is found. The returned AccountInfo carries the stored login type and 0 as its
     * third argument.
     */
    public AccountInfo getSavedAccount(Activity activity) {
        int loginType = LoginPrefs.getLoginType(activity);
        if (loginType > 0) {
            String password;
            String name;
            if (loginType == LoginTypes.ACCOUNT) {

                AccountInfo accountInfo = AccountStorage.load(activity);
                // A saved account with an empty name or an empty password counts as absent, so the
                // method returns null for it.
                if (accountInfo != null && !accountInfo.name.equals("") && !accountInfo.password.equals("")) {
                    name = accountInfo.name;
                    password = accountInfo.password;

                } else {
                    name = "";
                    password = "";
                }

            } else {
                // Non-account types store no password, so the password is always empty for them.
                name = LoginPrefs.getAccountName(activity);
                if (name != null && !name.equals("")) {
                    password = "";
                } else {
                    name = "";
                    password = "";
                }

            }

            // Every branch above sets name to "" when nothing usable was found, so this check
            // alone decides between an AccountInfo and null.
            if (name != null && !name.equals("")) {
                return new AccountInfo(name, password, 0, loginType);
            }

        }

        return null;
    }

    /**
     * 操作列表
     *
     * @param typeId 1: the callback receives the list of account names
     */
    public void operateAccount(final Activity activity, final int isLoginer, final long timeStamp, final int typeId, final String typeName, final String username, final String password, final IOperationThirdCallback callback, boolean showDialog) {

        // Looks up the locally stored credentials for username. For typeId 2 they are required,
        // because operateAccountWithPassword is sent the stored password (info.password).
        final AccountInfo info = AccountStorage.findByName(activity, username);
        // This no-network text also serves as the failure message in onResult when the server
        // result is null or has no message.
        final String networkMsg = StringResUtil.getString(activity, ResUtil.getStringId(activity, "cmge_no_netwrok_connected"));

        // Fails at once, before any task or dialog exists, when there is no network or when typeId
        // 2 finds no stored account. Both cases report the no-network message.
        if (!NetworkUtil.isNetworkAvailable(activity)
                || (2 == typeId && info == null)) {
            callback.operationCallback(false, networkMsg, null);
            return;

        }
        accountListTask = new BaseTask<AccountListResponse>() {

            @Override
            protected AccountListResponse fetchResult() {

                // typeId 1 requests the account list and sends null in place of a stored password.
                // Every other typeId goes through operateAccountWithPassword with the stored
                // password.
                if (1 == typeId) {

                    return LoginApiClient.from(activity).operateAccountInfo(isLoginer, timeStamp, typeId, typeName, username, password, null);

                }

                return LoginApiClient.from(activity).operateAccountWithPassword(isLoginer, timeStamp, typeId, typeName, username, password, info.password);

            }

            @Override
            protected void onResult(AccountListResponse result) {
                // The dialog is closed first, whatever the outcome. On code 0, savedAccounts takes
                // the server list; non-list types then report success with the server message and
                // a null list. For typeId 1, a list of accounts "a" and "b" gives callback(true,
                // message, ["a","b"]), but an empty list falls through to callback(false, server
                // message, null).
                DialogUtil.dismissDialog(progressDialog);
                String message = StringResUtil.getString(activity, ResUtil.getStringId(activity, "cmge_no_netwrok_connected"));
                if (null != result) {
                    if (0 == result.code) {

                        if (null != savedAccounts && savedAccounts.size() > 0) {
                            savedAccounts.clear();
                        }
                        // savedAccounts now refers to the server's list, which later
                        // loginByAccountName calls search.
                        savedAccounts = result.data.getList();
                        if (1 != typeId) {
                            callback.operationCallback(true, result.message, null);
                            return;
                        } else {

                            // Cleared in place rather than replaced, so a list passed to an
                            // earlier callback changes here as well.
                            if (accountNames != null) {
                                accountNames.clear();
                            }
                            if (null != savedAccounts && savedAccounts.size() > 0) {
                                for (SavedAccount sav : savedAccounts) {
                                    accountNames.add(sav.getName());

                                }
                                callback.operationCallback(true, result.message, accountNames);
                                return;

                            } else {
                                message = result.message;

                            }

                        }


                    } else if (null != result.message && !"".equals(result.message)) {
                        // A nonzero code reports the server message when it has one; otherwise the
                        // no-network text stays.
                        message = result.message;
                    }

                }

                // Reached for a null result, a nonzero code, or typeId 1 with an empty list.
                callback.operationCallback(false, message, null);


            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            // Only closes the dialog. The "USER_QUIT" report comes from the dialog's cancel
            // listener, not from here.
            @Override
            protected void onCancelled() {
                if (progressDialog != null) {
                    DialogUtil.dismissDialog(progressDialog);
                    progressDialog = null;
                }
            }
        };

        // progressDialog is shared, so a dialog left by an earlier flow is dismissed before the
        // field is overwritten; otherwise it would stay on screen with no reference.
        if (progressDialog != null) {
            DialogUtil.dismissDialog(progressDialog);
            progressDialog = null;
        }

        // Without showDialog no dialog appears, progressDialog stays null, and the user has no
        // on-screen way to cancel the request.
        if (showDialog) {
            progressDialog = DialogUtil.showDialog(activity, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Reads the accountListTask field when the user cancels, then reports
                    // "USER_QUIT" with no list.
                    accountListTask.cancel(true);
                    callback.operationCallback(false, "USER_QUIT", null);
                }
            });
        }

        // Started only after progressDialog is assigned, so onResult and onCancelled dismiss this
        // call's dialog.
        accountListTask.start();


    }

    //第三方登录
    public synchronized void loginByType(final Activity activity, int loginMode, final ResultCallback callback) {
        // Maps loginMode to a third-party login type: PRIMARY gives LoginTypes.THIRD_FIRST,
        // SECONDARY gives THIRD_SECOND, and anything else fails at once. The chosen handler comes
        // from ThirdLoginFactory, and a null handler fails with "SDK_LOGIN_FAILED". Otherwise
        // loginPrepare registers the result callback and autoMaticallLogin starts the login. The
        // caller hears the outcome later through that callback, not from this method's return.
        int type = 0;
        if (LOGIN_MODE_PRIMARY == loginMode) {
            type = LoginTypes.THIRD_FIRST;
        } else if (LOGIN_MODE_SECONDARY == loginMode) {
            type = LoginTypes.THIRD_SECOND;

        } else {
            callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
            return;
        }


        if (type == LoginTypes.THIRD_FIRST) {
            thirdLoginFirst = ThirdLoginFactory.getInstance()
                    .getFirstLogin();
            if (null == thirdLoginFirst) {
                callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                return;

            }

            // The caller is answered only through this ILoginCallBack; the second argument of
            // loginPrepare is passed as null.
            thirdLoginFirst.loginPrepare(new ILoginCallBack() {
                @Override
                public void loginResult(boolean success, String result, String token) {
                    if (success) {
                        callback.onResult(success, "SUCCEEDED", result, token);
                    } else {
                        callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                    }

                }
            }, null);

            thirdLoginFirst.autoMaticallLogin(activity);
        } else if (type == LoginTypes.THIRD_SECOND) {
            thirdLoginSecondary = ThirdLoginFactory.getInstance()
                    .getSecondaryLogin();
            if (thirdLoginSecondary == null) {
                callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                return;

            }
            if (thirdLoginSecondary != null) {
                thirdLoginSecondary.loginPrepare(new ILoginCallBack() {
                    @Override
                    public void loginResult(boolean success, String result, String token) {
                        if (success) {
                            // Unlike the first branch, a success whose result string is null or
                            // blank counts as failure here, so the caller never receives an empty
                            // account.
                            if ((result == null) || result.trim().equals("")) {
                                callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                            } else {
                                callback.onResult(success, "SUCCEEDED", result, token);
                            }
                        } else {
                            callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                        }

                    }
                }, null);

                thirdLoginSecondary.autoMaticallLogin(activity);
            }

        } else if (type == LoginTypes.THIRD_FOURTH) {
            // This branch and the two that follow repeat the same steps with their own handler:
            // fetch from the factory, null check, loginPrepare, then autoMaticallLogin.
            thirdLoginFourth = ThirdLoginFactory.getInstance()
                    .getFourthLogin();
            if (null == thirdLoginFourth) {
                callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                return;

            }

            thirdLoginFourth.loginPrepare(new ILoginCallBack() {
                @Override
                public void loginResult(boolean success, String result, String token) {
                    if (success) {
                        callback.onResult(success, "SUCCEEDED", result, token);
                    } else {
                        callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                    }

                }
            }, null);

            thirdLoginFourth.autoMaticallLogin(activity);
        } else if (type == LoginTypes.THIRD_THIRD) {
            thirdLoginThird = ThirdLoginFactory.getInstance()
                    .getThirdLogin();
            if (null == thirdLoginThird) {
                callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                return;

            }

            thirdLoginThird.loginPrepare(new ILoginCallBack() {
                @Override
                public void loginResult(boolean success, String result, String token) {
                    if (success) {
                        callback.onResult(success, "SUCCEEDED", result, token);
                    } else {
                        callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                    }

                }
            }, null);

            thirdLoginThird.autoMaticallLogin(activity);
        } else if (type == 5) {
            thirdLoginFifth = ThirdLoginFactory.getInstance()
                    .getFifthLogin();
            if (null == thirdLoginFifth) {
                callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                return;

            }

            thirdLoginFifth.loginPrepare(new ILoginCallBack() {
                @Override
                public void loginResult(boolean success, String result, String token) {
                    if (success) {
                        callback.onResult(success, "SUCCEEDED", result, token);
                    } else {
                        callback.onResult(false, "SDK_LOGIN_FAILED", null, null);
                    }

                }
            }, null);

            thirdLoginFifth.autoMaticallLogin(activity);
        }

    }

    public synchronized void initSdk(final Activity activity, final ICallback callback) {
        // Runs SdkInitializer.initialize(activity) in a task behind a dialog that is always shown
        // here. A result with INIT_SUCCEEDED reports INIT_SUCCEEDED_DESC. Any other code reports
        // the result's own desc, and a null result reports INIT_FAILED_DESC.
        initTask = new BaseTask<InitResult>() {

            @Override
            protected InitResult fetchResult() {
                return SdkInitializer.initialize(activity);
            }

            // onResult reports nothing while this flag is true.
            boolean finished = false;

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            protected void onResult(InitResult result) {
                // Dismissed before the finished check, so the dialog closes even when no report is
                // made.
                DialogUtil.dismissDialog(progressDialog);

                if (finished) {
                    return;
                }

                if (result != null) {
                    if (result.code == InitResult.INIT_SUCCEEDED) {

                        callback.call(true, InitResult.INIT_SUCCEEDED_DESC);
                    } else {
                        callback.call(false, result.desc);

                    }
                } else {
                    callback.call(false, InitResult.INIT_FAILED_DESC);
                }
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null) {
                    DialogUtil.dismissDialog(progressDialog);
                    progressDialog = null;
                }
            }
        };

        if (progressDialog != null) {
            DialogUtil.dismissDialog(progressDialog);
            progressDialog = null;
        }

        // Cancelling the dialog cancels the task held in initTask at that moment and reports false
        // with "USER_QUIT".
        progressDialog = DialogUtil.showDialog(activity, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                initTask.cancel(true);
                callback.call(false, "USER_QUIT");
            }
        });

        initTask.start();
    }

    /**
     * 自动登录
     */
    public synchronized void autoLogin(final Activity activity, final ILoginCallback callback) {

        // Chooses among three paths from the last stored account. With no stored account it makes
        // a server auth request. If the stored name passes the username or email check and the
        // password passes the password check, it logs in with those credentials. Anything else
        // fails with -3 "SDK_LOGIN_FAILED". No dialog is shown on any path.
        AccountInfo info = AccountStorage.findLast(activity);
        if (info == null) {

            // requestAuth is called with no credentials. autoLogin false means a failure is
            // reported as -3 rather than opening LoginActivity. updateAccount true stores the
            // returned account with AccountStorage.update.
            loginWithCredentials(activity, false, false, callback, true);

        } else if (null != info && (AccountValidator.VALID == AccountValidator.checkUserName(info.name, activity) || AccountValidator.VALID == AccountValidator.checkEmail(info.name, activity))
                && AccountValidator.VALID == AccountValidator.checkPassword(info.password, activity)) {

            // Logs in as ACCOUNT. A failure is reported to the callback rather than opening the
            // login screen, and a success saves the account with AccountStorage.save.
            loginWithAccount(activity, info.name, info.password,
                    false, LoginTypes.ACCOUNT, callback, false, false);

        } else {
            Log.e("LoginUtils", "can't find account!!");
            callback.callback(-3, "SDK_LOGIN_FAILED", null);
        }

    }

    /**
     * 使用帐号名快速登录
     */
    public synchronized void loginByAccountName(final Activity activity, String name, ILoginCallback callback) {

        // Matches the display name (getName) against savedAccounts, which only operateAccount
        // fills. The login itself uses the entry's getAccount and getPassword. A null name, an
        // empty list or no match reports -3 "SDK_LOGIN_FAILED".
        SavedAccount account = null;
        if (name != null && null != savedAccounts && savedAccounts.size() > 0) {

            for (SavedAccount savedAccount : savedAccounts) {
                if (savedAccount.getName().equals(name)) {
                    account = savedAccount;
                    break;
                }

            }

        }

        // An exception thrown while starting the login is printed and then falls through to the
        // failure report below, so the callback is still answered.
        try {
            if (null != account) {

                loginWithAccount(activity, account.getAccount(), account.getPassword(), false, LoginTypes.ACCOUNT, callback, false, false);
                return;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // An exception from the caller's own callback is printed here rather than thrown out of
        // this method.
        try {
            callback.callback(-3, "SDK_LOGIN_FAILED", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public synchronized void queryUserInfo(final Activity activity, final String username, final String password) {
        // Uses a local task, not a field, so finalize cannot cancel it and no dialog is involved.
        // onResult and onCancelled are empty, so this method passes nothing back to its caller.
        BaseTask<UserInfo> queryUserInfoTask = new BaseTask<UserInfo>() {

            @Override
            protected UserInfo fetchResult() {
                return LoginApiClient.from(activity).fetchUserInfo(username, password);
            }

            @Override
            protected void onResult(UserInfo result) {
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            protected void onCancelled() {

            }
        };

        queryUserInfoTask.start();
    }

    /**
     * 使用帐号名登录
     *
     * @param showLoginOnFailure open the login screen when the login fails
     */
    public synchronized void loginWithAccount(final Activity activity, final String name, final String pwd,
                                              final boolean showLoginOnFailure, final int loginType,
                                              final ILoginCallback callback, boolean showProgressDialog, final boolean updateAccount) {
        // Sends name, pwd and loginType through requestLoginInfo. On code 0, ACCOUNT logins store
        // name, pwd, device id and the server's accountName in AccountStorage, using update or
        // save as updateAccount says. Other types keep only the name in LoginPrefs. Either way the
        // login type is recorded so that getSavedAccount picks the matching source next time.
        loginPrepareTask = new BaseTask<LoginInfoResponse>() {
            // Reset at the start of each onResult. It ends as 0 for ACCOUNT logins or as the
            // server's loginType otherwise, and is passed into LoginResult.
            int accountType = 0;

            @Override
            protected LoginInfoResponse fetchResult() {
                return LoginApiClient.from(activity).requestLoginInfo(name, pwd, loginType);
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            protected void onResult(LoginInfoResponse result) {
                DialogUtil.dismissDialog(progressDialog);
                accountType = 0;
                boolean success = false;
                // Defaults for a null result: error -3 and "SDK_INIT_FAILED". A nonzero code with
                // an empty message keeps this message but reports the server's code.
                int errorCode = -3;
                String message = "SDK_INIT_FAILED";
                final Application app = activity.getApplication();
                if (result != null) {
                    if (result.code == 0) {
                        success = true;
                        if (loginType == LoginTypes.ACCOUNT) {
                            if (updateAccount) {
                                AccountStorage.update(app, name, pwd, AppInfoUtil.getDeviceId(app), result.data.accountName);
                            } else {
                                AccountStorage.save(app, name, pwd, AppInfoUtil.getDeviceId(app), result.data.accountName);
                            }

                            accountType = 0;
                        } else {
                            accountType = result.data.loginType;
                            LoginPrefs.setAccountName(app, name);
                        }
                        LoginPrefs.setLoginType(app, loginType);

                    } else {
                        errorCode = result.code;
                        if (null != result.message && !"".equals(result.message)) {
                            message = result.message;
                        }

                    }

                } else {
                    errorCode = -3;
                }

                if (success) {
                    // Falls back to the device id when no user id is stored; the "" + turns it
                    // into a String. For example, an empty stored user id and device id "d1" give
                    // userId "d1".
                    String userId = AppInfoUtil.getUserId(app);
                    if (userId == null || "".equals(userId)) {
                        userId = "" + AppInfoUtil.getDeviceId(app);
                    }
                    // The arguments are, in order: userId, the server accountName, the stored
                    // session token, accountType, the server token, the app key and the server
                    // extra. loginWithCredentials builds its LoginResult with different values in
                    // several of these places.
                    LoginResult loginResult = new LoginResult(userId, result.data.accountName,
                            AppInfoUtil.getSessionToken(app), accountType, result.data.token, AppInfoUtil.getAppKey(app), result.data.extra);
                    callback.callback(0, "SUCCEEDED", loginResult);
                } else {
                    // With showLoginOnFailure the callback is handed to LoginActivity, and this
                    // method does not call it with the error.
                    if (showLoginOnFailure) { // 登录不成功，拉起登录页面
                        LoginActivity.start(activity, true, callback, false);
                    } else {
                        callback.callback(errorCode, message, null);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null) {
                    DialogUtil.dismissDialog(progressDialog);
                    progressDialog = null;
                }
            }

        };

        if (progressDialog != null) {
            DialogUtil.dismissDialog(progressDialog);
            progressDialog = null;
        }

        if (showProgressDialog) {
            progressDialog = DialogUtil.showDialog(activity, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling reports -2 "USER_QUIT", kept apart from the -3 used for login
                    // failures.
                    loginPrepareTask.cancel(true);
                    callback.callback(-2, "USER_QUIT", null);
                }
            });

        }

        loginPrepareTask.start();
    }

    /**
     * @param autoLogin          是否静默登录
     * @param showProgressDialog 是否显示进度条
     */
    public synchronized void loginWithCredentials(final Activity activity, final boolean autoLogin,
                                                  boolean showProgressDialog, final ILoginCallback callback, final boolean updateAccount) {
        // Calls requestAuth with no arguments. On success it stores the returned account name and
        // token through AccountStorage, using update or save as updateAccount says. It then
        // reports a LoginResult and records ACCOUNT as the login type.
        loginTask = new BaseTask<AuthResponse>() {

            @Override
            protected AuthResponse fetchResult() {
                return LoginApiClient.from(activity).requestAuth();
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            protected void onResult(AuthResponse result) {
                DialogUtil.dismissDialog(progressDialog);

                final Application app = activity.getApplication();

                boolean success = false;
                String message = "SDK_LOGIN_FAILED";
                // The server message is read only when the code is 0. Code 0 with an empty
                // accountName or token fails with that message if present. For example, code 5
                // with message "x" still reports -3 "SDK_LOGIN_FAILED".
                if (result != null && result.code == 0) {

                    if (result.data.accountName != null && !"".equals(result.data.accountName) && result.data.token != null
                            && !"".equals(result.data.token)) {

                        success = true;
                        if (updateAccount) {
                            AccountStorage.update(app, result.data.accountName, result.data.token, AppInfoUtil.getDeviceId(app),
                                    result.data.loginType);
                        } else {
                            AccountStorage.save(app, result.data.accountName, result.data.token, AppInfoUtil.getDeviceId(app),
                                    result.data.loginType);
                        }

                    } else if (result.message != null && !result.message.equals("")) {
                        message = result.message;
                    }

                }
                if (success) {
                    String userId = AppInfoUtil.getUserId(app);
                    if (userId == null || "".equals(userId)) {
                        userId = "" + AppInfoUtil.getDeviceId(app);
                    }
                    // Compared with loginWithAccount, the account type is fixed at 1, and
                    // result.data.sign and result.data.loginType fill the fifth and sixth
                    // arguments.
                    LoginResult loginResult = new LoginResult(userId, result.data.accountName, AppInfoUtil.getSessionToken(app),
                            1, result.data.sign, result.data.loginType, result.data.extra);
                    // Recorded as ACCOUNT so that getSavedAccount later reads these credentials
                    // from AccountStorage.
                    LoginPrefs.setLoginType(app, LoginTypes.ACCOUNT);
                    callback.callback(0, "SUCCEEDED", loginResult);
                } else {

                    // On failure, autoLogin true opens LoginActivity and hands it the callback;
                    // false reports -3 with the message chosen above.
                    if (autoLogin) { // 自动登录不成功，拉起登录页面
                        LoginActivity.start(activity, true, callback, false);
                    } else {
                        callback.callback(-3, message, null);
                    }
                }

            }

            @Override
            protected void onCancelled() {

                if (progressDialog != null) {
                    DialogUtil.dismissDialog(progressDialog);
                    progressDialog = null;
                }
            }

        };

        if (progressDialog != null) {
            DialogUtil.dismissDialog(progressDialog);
            progressDialog = null;
        }

        if (showProgressDialog) {

            progressDialog = DialogUtil.showDialog(activity, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    loginTask.cancel(true);
                    callback.callback(-2, "USER_QUIT", null);
                }
            });

        }

        loginTask.start();
    }

    public synchronized void initInBackground(final Application app, final ICallback callback) {
        // Runs SdkInitializer.initialize(app) on a new plain thread with no dialog, so the
        // callback runs on that thread. callback may be null. The synchronized modifier covers
        // only starting the thread, so two calls can run initialize at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {

                InitResult result = SdkInitializer.initialize(app);
                if (result != null) {
                    // Exceptions thrown by the callback on this path are swallowed silently. The
                    // null-result branch below has no such guard.
                    try {
                        if (callback != null) {
                            if (result.code == InitResult.INIT_SUCCEEDED) {

                                callback.call(true, InitResult.INIT_SUCCEEDED_DESC);
                            } else {
                                callback.call(false, result.desc);
                            }
                        }
                    } catch (Exception ex) {

                    }
                } else if (callback != null) {
                    callback.call(false, InitResult.INIT_FAILED_DESC);
                }
            }
        }).start();
    }

    /**
     * Dismisses the shared dialog, cancels each of the four stored tasks and clears the fields,
     * then calls super.finalize(). The static instance field keeps the singleton referenced, so
     * the collector will not finalize it while that field holds it.
     */
    @Override
    protected void finalize() throws Throwable {
        if (progressDialog != null) {
            DialogUtil.dismissDialog(progressDialog);
            progressDialog = null;
        }

        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }

        if (accountListTask != null) {
            accountListTask.cancel(true);
            accountListTask = null;
        }

        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }

        if (loginPrepareTask != null) {
            loginPrepareTask.cancel(true);
            loginPrepareTask = null;
        }

        super.finalize();

    }
}
