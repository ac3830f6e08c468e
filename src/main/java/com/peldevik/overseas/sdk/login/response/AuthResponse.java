/*
 * Reads the quick-start JSON answer; code defaults to -1 and message to an empty string when
 * absent.
 */
package com.peldevik.overseas.sdk.login.response;

import org.json.JSONObject;

/**
 * The quick-start answer: a new account name and its token.
 */
public class AuthResponse {
    public int code;
    public String message;
    public Data data;

    public static class Data {
        public String accountName;
        public String token;
        public String loginType;
        public String sign;
        public String extra;
    }

    public AuthResponse(JSONObject json) {
        code = json.optInt("code", -1);
        message = json.optString("message");
        JSONObject d = json.optJSONObject("data");
        // data stays null when the answer has no data object, so callers must check it before
        // reading the name or token; each field inside defaults to an empty string.
        if (d != null) {
            data = new Data();
            data.accountName = d.optString("accountName");
            data.token = d.optString("token");
            data.loginType = d.optString("loginType");
            data.sign = d.optString("sign");
            data.extra = d.optString("extra");
        }
    }
}
