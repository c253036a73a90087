// Stand-in for the Zendesk SDK's error answer: the reason the cloud gave for a failed call.
package com.zendesk.service;

public class ErrorResponse {
    private final String mReason;

    public ErrorResponse(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }
}
