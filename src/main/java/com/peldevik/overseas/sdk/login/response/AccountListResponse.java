/*
 * Parses the account-list JSON into code, message and a list of SavedAccount, using opt lookups so
 * absent keys become defaults rather than exceptions.
 */
package com.peldevik.overseas.sdk.login.response;

import com.peldevik.overseas.sdk.login.model.SavedAccount;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AccountListResponse {
    public int code;
    public String message;
    public Data data = new Data();

    public static class Data {
        private List<SavedAccount> list = new ArrayList<SavedAccount>();

        public List<SavedAccount> getList() {
            return list;
        }
    }

    public AccountListResponse(JSONObject json) {
        // A missing code reads as -1, so it is never taken for 0, the value LoginApiClient treats
        // as success.
        code = json.optInt("code", -1);
        message = json.optString("message");
        JSONObject d = json.optJSONObject("data");
        // No data object or no list array leaves data.list empty rather than null; the loop
        // condition also covers a null list.
        JSONArray list = d == null ? new JSONArray() : d.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            data.list.add(new SavedAccount(item.optString("name"), item.optString("account"), item.optString("password")));
        }
    }
}
