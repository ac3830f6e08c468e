/*
 * Runs a single blocking init request. It turns the reply into an InitResult, and on success
 * stores the five service settings in LoginPrefs, where the management center later reads them.
 */
package com.peldevik.overseas.sdk;

import android.content.Context;

import com.peldevik.overseas.sdk.common.storage.LoginPrefs;
import com.peldevik.overseas.sdk.login.session.LoginApiClient;

import org.json.JSONObject;

/**
 * Asks the SDK server with the app key and keeps the service settings it returns.
 */
public class SdkInitializer {

    public static InitResult initialize(Context context) {
        JSONObject answer = LoginApiClient.from(context).requestInit();
        // A null answer means no usable reply arrived, and it maps to -1 with INIT_FAILED_DESC.
        if (answer == null) {
            return new InitResult(-1, InitResult.INIT_FAILED_DESC);
        }
        // A missing code counts as -1. For example, {"code":3,"message":"x"} returns InitResult(3,
        // "x") and stores nothing.
        if (answer.optInt("code", -1) != 0) {
            return new InitResult(answer.optInt("code", -1), answer.optString("message"));
        }
        JSONObject data = answer.optJSONObject("data");
        // Each setting is written even when absent, because optString then gives "", which
        // replaces any earlier value.
        LoginPrefs.setServiceEmail(context, data.optString("serviceEmail"));
        LoginPrefs.setMailBody(context, data.optString("mailBody"));
        LoginPrefs.setMailSubjectSuffix(context, data.optString("mailSubjectSuffix"));
        LoginPrefs.setServiceCenterUrl(context, data.optString("serviceCenterUrl"));
        LoginPrefs.setServiceUrl(context, data.optString("serviceUrl"));
        return new InitResult(InitResult.INIT_SUCCEEDED, InitResult.INIT_SUCCEEDED_DESC);
    }
}
