package com.peldevik.overseas.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game gets on login; isVIP, supportSmsPrices and timestamp come from the server's extra JSON.
 */
public class LoginResult {
    public String userId;
    public String userName;
    public String sign;
    public int isVIP;
    public String supportSmsPrices = "";
    public String timestamp = "";

    /**
     * sessionToken, accountType and source (the app key, or the quick-start login type) are not handed to the game
     */
    public LoginResult(String userId, String userName, String sessionToken, int accountType, String sign,
                       String source, String extra) {
        this.userId = userId;
        this.userName = userName;
        this.sign = sign;
        try {
            JSONObject json = new JSONObject(extra);
            isVIP = json.optInt("isVIP");
            supportSmsPrices = json.optString("supportSmsPrices");
            timestamp = json.optString("timestamp");
        } catch (JSONException e) {
        }
    }
}
