// Stand-in for the Ezviz SDK's BaseException: what the stand-in EZOpenSDK throws when the Ezviz
// cloud would refuse a request, with the error code it carries.
package com.videogo.exception;

public class BaseException extends Exception {
    private final int mErrorCode;

    public BaseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
