// Stand-in for React Native's HeadlessJsTaskService: a Service that asks its subclass for the task
// an intent starts and starts it in the app's React context (see HeadlessJsTaskContext).
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

import javax.annotation.Nullable;

public abstract class HeadlessJsTaskService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig == null) {
            return START_NOT_STICKY;
        }
        startTask(taskConfig);
        return START_REDELIVER_INTENT;
    }

    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        ReactInstanceManager reactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        reactInstanceManager.createReactContextInBackground();
        HeadlessJsTaskContext.getInstance(reactInstanceManager.getCurrentReactContext()).startTask(taskConfig);
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }
}
