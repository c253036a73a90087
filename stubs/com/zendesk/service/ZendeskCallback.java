// Stand-in for the Zendesk SDK's callback (a cloud service's answer): one of the two methods gets
// the result of a call.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
