/*
 * One-method callback that reports success or failure plus a description, used by
 * LoginManager.initSdk.
 */
package com.peldevik.overseas.sdk;

public interface ICallback {
    void call(boolean success, String desc);
}
