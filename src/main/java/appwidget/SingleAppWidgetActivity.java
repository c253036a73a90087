package appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galrenex.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configure screen of SingleAppWidget: keeps the new widget's id, waits in MainApplication for
 * AppWidgetReactModule.appWidgetCreatResult and leaves the request for JS, which the app's main
 * screen reads with getAppWidgetIntentJsonStr.
 */
public class SingleAppWidgetActivity extends AppWidgetActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        register();
        JSONObject request = new JSONObject();
        try {
            request.put("appWidgetId", mAppWidgetId);
            request.put("appWidgetType", getClass().getSimpleName());
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        mPreferencesUtil.setAppWidgetIntentJsonStr(request.toString());
        startActivity(new Intent(this, MainActivity.class));
    }

    protected void register() {
        mApplication.mSingleAppWidgetActivity = this;
    }
}
