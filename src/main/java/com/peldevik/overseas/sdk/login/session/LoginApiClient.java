/*
 * Each public call names an endpoint path and its form fields, passes them to post, and either
 * wraps the JSON answer in a response type or reads a field from it. post builds the body, sends
 * it and, when the answer has code 0 and a session object, stores that object before returning.
 * bindAccount and recordRole send ids read from AppInfoUtil, where post keeps those session
 * values. The client holds only the application context.
 */
package com.peldevik.overseas.sdk.login.session;

import android.content.Context;

import com.peldevik.overseas.sdk.common.data.UserInfo;
import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.util.LogUtil;
import com.peldevik.overseas.sdk.login.response.AccountListResponse;
import com.peldevik.overseas.sdk.login.response.AuthResponse;
import com.peldevik.overseas.sdk.login.response.LoginInfoResponse;
import com.peldevik.overseas.sdk.utils.ResUtil;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Requests to the SDK server (setting cmge_sdk_server_url): form posts answered with JSON.
 * Each request carries the app key and device id; a successful answer's "session" values are
 * kept in AppInfoUtil. Every call blocks: make it off the main thread. null means no answer.
 */
public class LoginApiClient {
    private final Context context;

    private LoginApiClient(Context context) {
        this.context = context;
    }

    public static LoginApiClient from(Context context) {
        // Keeping the application context rather than an Activity lets the client outlive the
        // screen that created it.
        return new LoginApiClient(context.getApplicationContext());
    }

    public JSONObject requestInit() {
        return post("init");
    }

    /** quick start: the server makes a new account name and token */
    public AuthResponse requestAuth() {
        JSONObject answer = post("auth");
        return answer == null ? null : new AuthResponse(answer);
    }

    public LoginInfoResponse requestLoginInfo(String name, String password, int loginType) {
        JSONObject answer = post("login", "name", name, "password", password, "loginType", "" + loginType);
        return answer == null ? null : new LoginInfoResponse(answer);
    }

    /**
     * typeId 1: the device's accounts; typeId 2: removes the device's account named username,
     * if accountPassword is its password.
     */
    public AccountListResponse operateAccountInfo(int isLoginer, long timeStamp, int typeId, String typeName,
                                                  String username, String account, String accountPassword) {
        JSONObject answer = post("accounts", "isLoginer", "" + isLoginer, "timeStamp", "" + timeStamp,
                "typeId", "" + typeId, "typeName", typeName, "username", username, "account", account,
                "accountPassword", accountPassword);
        return answer == null ? null : new AccountListResponse(answer);
    }

    public AccountListResponse operateAccountWithPassword(int isLoginer, long timeStamp, int typeId, String typeName,
                                                          String username, String account, String accountPassword) {
        // Sends exactly the same request as operateAccountInfo.
        return operateAccountInfo(isLoginer, timeStamp, typeId, typeName, username, account, accountPassword);
    }

    public UserInfo fetchUserInfo(String name, String password) {
        JSONObject answer = post("userinfo", "name", name, "password", password);
        // No answer, a missing code (read as -1) or any code other than 0 gives null.
        if (answer == null || answer.optInt("code", -1) != 0) {
            return null;
        }
        // The user fields come from the answer's session object, the same object post has already
        // stored.
        JSONObject data = answer.optJSONObject("session");
        return new UserInfo(data.optString("userId"), data.optString("accountName"), data.optString("boundAccount"));
    }

    /** binds the logged-in guest account to name and password */
    public boolean bindAccount(String name, String password) {
        JSONObject answer = post("bind", "sessionId", AppInfoUtil.getSessionId(context), "name", name,
                "password", password);
        // Only code 0 counts as bound, and only then is the name stored locally as the bound
        // account.
        boolean bound = answer != null && answer.optInt("code", -1) == 0;
        if (bound) {
            AppInfoUtil.setBoundAccount(context, name);
        }
        return bound;
    }

    public int recordRole(String zoneId, String zoneName, String roleId, String roleName, String roleLevel) {
        JSONObject answer = post("role", "userId", AppInfoUtil.getUserId(context), "zoneId", zoneId,
                "zoneName", zoneName, "roleId", roleId, "roleName", roleName, "roleLevel", roleLevel);
        // Returns the server's code, or -1 both when there was no answer and when the answer had
        // no code.
        return answer == null ? -1 : answer.optInt("code", -1);
    }

    private JSONObject post(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder("appKey=").append(URLEncoder.encode(AppInfoUtil.getAppKey(context), "UTF-8"))
                    .append("&deviceId=").append(URLEncoder.encode(AppInfoUtil.getDeviceId(context), "UTF-8"));
            // params alternates names and values, so it must have even length; names are appended
            // as given and values are URL-encoded, with null sent as empty. Example: post("bind",
            // "name", "a b") appends &name=a+b after appKey and deviceId.
            for (int i = 0; i < params.length; i += 2) {
                body.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            // The server address is a string resource looked up by name; the path follows a slash,
            // for example the address plus "/login".
            String server = context.getString(ResUtil.getStringId(context, "cmge_sdk_server_url"));
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + path).openConnection();
            // Connecting and reading each give up after 10 seconds; a timeout throws, and the
            // catch turns that into null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The \A delimiter makes next() return the whole response body as one token; an empty
            // body throws, which also ends in null.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject answer = new JSONObject(scanner.next());
            scanner.close();
            connection.disconnect();
            // Only a code-0 answer with a session object updates the stored session; any other
            // answer leaves the previous values in place.
            if (answer.optInt("code", -1) == 0 && answer.optJSONObject("session") != null) {
                AppInfoUtil.keep(context, answer.optJSONObject("session"));
            }
            return answer;
        } catch (Exception e) {
            LogUtil.e("request " + path + " failed: " + e);
            return null;
        }
    }
}
