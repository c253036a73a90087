package appwidget;

import com.galrenex.R;

import org.json.JSONArray;

/**
 * The device-list widget: like SingleAppWidget, but shows every stored device, one a line.
 */
public class MultipleAppWidget extends SingleAppWidget {
    @Override
    protected int getLayoutId() {
        return R.layout.multiple_app_widget;
    }

    @Override
    protected String getDevicesText(JSONArray devices) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; devices != null && i < devices.length(); i++) {
            text.append(i == 0 ? "" : "\n").append(devices.optJSONObject(i).optString("name"));
        }
        return text.toString();
    }
}
