// Stand-in for the camera cloud SDK's user bean: the account a login answered for.
package com.fenrofen.sdk.bean;

public class UserInfo {
    final String uid;
    private final String userAccount;
    private final String jpushAlias;

    public UserInfo(String uid, String userAccount, String jpushAlias) {
        this.uid = uid;
        this.userAccount = userAccount;
        this.jpushAlias = jpushAlias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getJpushAlias() {
        return jpushAlias;
    }
}
