/*
 * Draws the nickname-and-devices widget and passes widget data on to JS. The update action redraws
 * only the ids that belong to the runtime class, and onUpdate builds each widget's RemoteViews
 * from what PreferencesUtil holds for its id. Subclasses change only the layout and the device
 * text, through getLayoutId and getDevicesText.
 */
package appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.galrenex.R;

import common.PreferencesUtil;

import org.json.JSONArray;

/**
 * The one-device widget. "ACTION_APP_WIDGET_UPDATE" redraws every widget of this provider from
 * what AppWidgetReactModule.updateAllAppWidget stored; any other broadcast carrying
 * "appWidgetData" hands that data to the JS task through AppWidgetJsService.
 */
public class SingleAppWidget extends AppWidgetProvider {
    /**
     * The runtime class's simple name, so a subclass's log lines carry its own name.
     */
    protected String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first, so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        String data = intent.getStringExtra("appWidgetData");
        Log.i(TAG, "onReceive action:" + intent.getAction() + ", data:" + data);
        if ("ACTION_APP_WIDGET_UPDATE".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // getClass() limits the redraw to widgets of this provider class, not those of a
            // subclass or a parent.
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())));
        } else if (!TextUtils.isEmpty(data)) {
            Intent serviceIntent = new Intent(context, AppWidgetJsService.class);
            serviceIntent.putExtra("appWidgetData", data);
            context.startService(serviceIntent);
        }
    }

    /**
     * Shows the user's nickname and the devices stored for each widget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PreferencesUtil util = new PreferencesUtil(context);
        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews for each id, because every widget shows its own device list.
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
            views.setTextViewText(R.id.app_widget_title, util.getUserNicknameStr());
            views.setTextViewText(R.id.app_widget_devices, getDevicesText(util.getAppWidgetDevicesJSONArray(appWidgetId)));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    protected int getLayoutId() {
        return R.layout.single_app_widget;
    }

    /**
     * The first device's name; "" without devices.
     */
    protected String getDevicesText(JSONArray devices) {
        if (devices == null || devices.length() == 0)
            return "";
        // A device with no "name" gives ""; with [{"name":"A"},{"name":"B"}] this returns "A".
        return devices.optJSONObject(0).optString("name");
    }
}
