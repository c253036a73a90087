// Stand-in for React Native's HeadlessJsTaskConfig: the name of a headless JS task, the data it
// gets, its timeout and whether it may run while the app is in the foreground.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
    private final String mTaskKey;
    private final WritableMap mData;
    private final long mTimeout;
    private final boolean mAllowedInForeground;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        mTaskKey = taskKey;
        mData = data;
        mTimeout = timeout;
        mAllowedInForeground = allowedInForeground;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public WritableMap getData() {
        return mData;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public boolean isAllowedInForeground() {
        return mAllowedInForeground;
    }
}
