/*
 * Keeps all saved accounts as one JSON array string under the key "accounts"; every read parses
 * the whole string and every write rebuilds and rewrites it. Each entry holds name, password,
 * deviceId and label, and store keeps at most one entry per name. The array position becomes the
 * AccountInfo index. load and findLast return the final entry, findByName searches by name, and
 * save and update both write through store.
 */
package com.peldevik.overseas.sdk.login.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.data.AccountInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts saved on this device, oldest first, as a JSON list in SharedPreferences.
 */
public class AccountStorage {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cmge_accounts", Context.MODE_PRIVATE);
    }

    private static JSONArray accounts(Context context) {
        try {
            // An absent key yields "[]", an empty list; unparseable stored text also reads as
            // empty, so the next write replaces it.
            return new JSONArray(prefs(context).getString("accounts", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static AccountInfo info(JSONObject item, int index) {
        // Only name and password are read back; deviceId and label are stored but not returned,
        // and every entry is given LoginTypes.ACCOUNT.
        return new AccountInfo(item.optString("name"), item.optString("password"), index, LoginTypes.ACCOUNT);
    }

    /** the account saved last, or null */
    public static AccountInfo load(Context context) {
        JSONArray list = accounts(context);
        return list.length() == 0 ? null : info(list.optJSONObject(list.length() - 1), list.length() - 1);
    }

    /** the account saved last, or null (as load) */
    public static AccountInfo findLast(Context context) {
        return load(context);
    }

    public static AccountInfo findByName(Context context, String name) {
        JSONArray list = accounts(context);
        for (int i = 0; i < list.length(); i++) {
            // The first entry with a matching name is returned, with its array position as the
            // index.
            if (list.optJSONObject(i).optString("name").equals(name)) {
                return info(list.optJSONObject(i), i);
            }
        }
        return null;
    }

    /** saves the account as the last one */
    public static void save(Context context, String name, String password, String deviceId, String label) {
        store(context, name, password, deviceId, label, false);
    }

    /** changes the saved account in its place, or saves it as the last one when it is new */
    public static void update(Context context, String name, String password, String deviceId, String label) {
        store(context, name, password, deviceId, label, true);
    }

    private static void store(Context context, String name, String password, String deviceId, String label, boolean inPlace) {
        JSONArray list = accounts(context);
        JSONArray result = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("name", name).put("password", password).put("deviceId", deviceId).put("label", label);
        } catch (JSONException e) {
        }
        // Entries with other names keep their order; an entry with the same name is dropped when
        // appending (save) or replaced at its position (update). Example: [a, b, c] with save of b
        // gives [a, c, b]; update of b gives [a, b', c].
        boolean placed = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject old = list.optJSONObject(i);
            if (!old.optString("name").equals(name)) {
                result.put(old);
            } else if (inPlace) {
                result.put(item);
                placed = true;
            }
        }
        // When nothing was replaced, meaning any save or an update of a new name, the entry goes
        // last and becomes what load returns.
        if (!placed) {
            result.put(item);
        }
        prefs(context).edit().putString("accounts", result.toString()).apply();
    }
}
