/*
 * Base activity for app widget configuration screens. onCreate caches the context, the
 * MainApplication and a PreferencesUtil for subclasses. When setup ends, setAppWidetResult returns
 * the widget id to the host with an OK or cancelled result and closes the screen.
 */
package appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galrenex.MainApplication;

import common.PreferencesUtil;

public class AppWidgetActivity extends Activity {
    protected String TAG = this.getClass().getSimpleName();
    protected MainApplication mApplication;
    protected Context mContext;
    protected PreferencesUtil mPreferencesUtil;
    /**
     * Stays invalid unless a subclass assigns the id, and whatever value it holds is the one
     * reported back to the host.
     */
    protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        mContext = this;
        // The cast throws if the process's application class is not MainApplication.
        mApplication = (MainApplication) this.getApplication();
        mPreferencesUtil = new PreferencesUtil(this);
    }

    /**
     * The extra carries the widget id back to the launcher. RESULT_OK keeps the widget and
     * RESULT_CANCELED makes the host discard it, and finish closes this screen at once.
     */
    public void setAppWidetResult(boolean isOK) {
        Log.i(TAG, "setAppWidetResult isOk: " + isOK + ", mAppWidgetId: " + mAppWidgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(isOK ? RESULT_OK : RESULT_CANCELED, resultValue);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }
}
