// Stand-in for the IR code cloud SDK: an error the cloud answers with.
package com.yaokan.sdk.model;

public class YKError {
    private final String code;
    private final String error;

    public YKError(String code, String error) {
        this.code = code;
        this.error = error;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "YKError{code=" + code + ", error=" + error + "}";
    }
}
