/*
 * Holds one account entry as AccountListResponse reads it from the server's list; the three fields
 * are set once in the constructor and only read afterward.
 */
package com.peldevik.overseas.sdk.login.model;

/**
 * An account the SDK server keeps for this device.
 */
public class SavedAccount {
    private String name;
    private String account;
    private String password;

    public SavedAccount(String name, String account, String password) {
        this.name = name;
        this.account = account;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }
}
