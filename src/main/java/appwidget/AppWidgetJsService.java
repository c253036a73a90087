/*
 * Headless React Native service that runs the JavaScript task registered as AndroidWidgetTask and
 * passes it the extras of the starting intent. A null intent, missing extras or any exception
 * while building the config results in null, and then no JavaScript task is started.
 */
package appwidget;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import common.HLog;

import javax.annotation.Nullable;

public class AppWidgetJsService extends HeadlessJsTaskService {

    private String TAG = this.getClass().getSimpleName();
    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        HLog.e(TAG, "getTaskConfig(Intent intent)");

        if (intent == null)
            return null;
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return null;
            }
            // The name must match the task registered on the JavaScript side. The task is given
            // 15000 ms, and true lets it run while the app is in the foreground.
            return new HeadlessJsTaskConfig(
                    "AndroidWidgetTask",
                    Arguments.fromBundle(extras),
                    15000,
                    true
            );
        }catch (Exception e){
            // Failure is logged and falls through to null, so the service runs nothing instead of
            // crashing.
            HLog.e(TAG, e);
        }

        return null;
    }
}
