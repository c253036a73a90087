// Stand-in for React Native's bridge: PromiseImpl hands a result to the resolve callback and a
// rejection ({code, message}) to the reject callback, as the real one does.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private Callback mResolve;
    private Callback mReject;

    public PromiseImpl(Callback resolve, Callback reject) {
        mResolve = resolve;
        mReject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (mResolve != null) {
            mResolve.invoke(value);
        }
        mResolve = null;
        mReject = null;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable == null ? null : throwable.getMessage(), throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        reject("EUNSPECIFIED", throwable == null ? null : throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String message) {
        reject("EUNSPECIFIED", message, null);
    }

    /**
     * The rejection map holds only code and message, and the throwable is used for nothing but its
     * message, while React Native's PromiseImpl also puts the throwable's stack trace in the map.
     */
    @Override
    public void reject(String code, String message, Throwable throwable) {
        if (mReject != null) {
            WritableMap error = Arguments.createMap();
            error.putString("code", code);
            error.putString("message", message);
            mReject.invoke(error);
        }
        mResolve = null;
        mReject = null;
    }
}
