package com.fenrofen.sdk_callback;

/**
 * 登录结果: the token (or the SDK's message) and whether the login succeeded.
 */
public interface LoginFenrofenCallBack {
    void loginCallback(String token, boolean isSuccess);
}
