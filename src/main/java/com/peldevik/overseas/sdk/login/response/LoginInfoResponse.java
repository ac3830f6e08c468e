/*
 * Parses the login answer as AuthResponse does, except that loginType is read as an int, 0 when
 * absent, and there is no sign field.
 */
package com.peldevik.overseas.sdk.login.response;

import org.json.JSONObject;

public class LoginInfoResponse {
    public int code;
    public String message;
    public Data data;

    public static class Data {
        public String accountName;
        public int loginType;
        public String token;
        public String extra;
    }

    public LoginInfoResponse(JSONObject json) {
        code = json.optInt("code", -1);
        message = json.optString("message");
        JSONObject d = json.optJSONObject("data");
        // Without a data object, data is left null.
        if (d != null) {
            data = new Data();
            data.accountName = d.optString("accountName");
            data.loginType = d.optInt("loginType");
            data.token = d.optString("token");
            data.extra = d.optString("extra");
        }
    }
}
