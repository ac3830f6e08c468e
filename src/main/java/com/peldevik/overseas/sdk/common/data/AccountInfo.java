package com.peldevik.overseas.sdk.common.data;

/**
 * A saved account: name and password (the token for a quick-start account).
 */
public class AccountInfo {
    public String name;
    public String password;
    public int index;
    public int loginType;

    public AccountInfo(String name, String password, int index, int loginType) {
        this.name = name;
        this.password = password;
        this.index = index;
        this.loginType = loginType;
    }
}
