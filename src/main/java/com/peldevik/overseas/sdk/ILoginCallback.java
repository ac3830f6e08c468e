package com.peldevik.overseas.sdk;

/**
 * resultCode 0: logged in; -2: the player quit the login screen; other: failed.
 */
public interface ILoginCallback {
    void callback(int resultCode, String msg, LoginResult result);
}
