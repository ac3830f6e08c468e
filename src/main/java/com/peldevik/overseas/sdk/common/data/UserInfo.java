/*
 * Holds a user's id, account name and bound account in three public fields set by the constructor.
 */
package com.peldevik.overseas.sdk.common.data;

public class UserInfo {
    public String userId;
    public String accountName;
    public String boundAccount;

    public UserInfo(String userId, String accountName, String boundAccount) {
        this.userId = userId;
        this.accountName = accountName;
        this.boundAccount = boundAccount;
    }
}
