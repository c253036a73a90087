/*
 * Drives the widget module the way JS would and checks the effects through Robolectric shadows. A
 * JSON payload is stored in preferences and drawn into the two widgets created in setUp.
 * Broadcasts start a service that runs a headless JS task. Configure screens pass their request to
 * JS and finish with the answer JS gives. Each test starts a fresh app from TestApp.start, so
 * widget ids, preferences and module state begin anew. Redraws are posted to the main looper, so
 * reads go through shown, which drains it first.
 */
package appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.galrenex.MainActivity;
import com.galrenex.MainApplication;
import com.galrenex.R;
import com.galrenex.TestApp;

import common.PreferencesUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The widget jobs: data from JS to the home-screen widgets, broadcasts to the JS task, and the
 * configure screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    private TestApp app;
    private AppWidgetReactModule module;
    private ShadowAppWidgetManager widgets;
    private PreferencesUtil prefs;
    /**
     * Ids the shadow manager gave the two widgets in setUp; payload embeds them so its
     * appWidgetData entries point at widgets that really exist.
     */
    private int single;
    private int multiple;

    @Before
    public void setUp() {
        app = TestApp.start();
        module = appWidgetModule();
        widgets = shadowOf(AppWidgetManager.getInstance(app.activity));
        prefs = new PreferencesUtil(app.activity);
        // Each createWidget call inflates the given layout under a new id, and getViewFor later
        // returns that same view for reading.
        single = widgets.createWidget(SingleAppWidget.class, R.layout.single_app_widget);
        multiple = widgets.createWidget(MultipleAppWidget.class, R.layout.multiple_app_widget);
    }

    private AppWidgetReactModule appWidgetModule() {
        return (AppWidgetReactModule) app.reactContext.getNativeModule("AppWidgetReactModule");
    }

    /**
     * One update as JS sends it. The single widget lists d2 and d9, and d9 matches no device in
     * deviceList. The multiple widget gives its devices as a JSON string nested in the JSON rather
     * than as an array, and the tests expect both forms to be read. The third entry, id 77 for
     * user u2, matches no created widget, and the tests expect nothing to be stored for it.
     */
    private String payload(String nickname) {
        return "{\"user\":{\"nickname\":\"" + nickname + "\"},\"userId\":\"u1\","
                + "\"deviceList\":[{\"deviceid\":\"d1\",\"name\":\"Lamp\"},{\"deviceid\":\"d2\",\"name\":\"Fan\"}],"
                + "\"appWidgetData\":[{\"appWidgetId\":" + single + ",\"userId\":\"u1\",\"devices\":[\"d2\",\"d9\"]},"
                + "{\"appWidgetId\":" + multiple + ",\"userId\":\"u1\",\"devices\":\"[\\\"d1\\\",\\\"d2\\\"]\"},"
                + "{\"appWidgetId\":77,\"userId\":\"u2\",\"devices\":[\"d1\"]}]}";
    }

    private String shown(int appWidgetId, int viewId) {
        // Widget redraws arrive through the main looper, so it is drained first; reading without
        // this could return the text of the previous draw.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) widgets.getViewFor(appWidgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void updateAllAppWidgetStoresAndShowsTheData() {
        module.updateAllAppWidget(payload("Ann"));

        assertEquals("Ann", shown(single, R.id.app_widget_title));
        // d9 names no listed device, so only d2's name, Fan, is left.
        assertEquals("Fan", shown(single, R.id.app_widget_devices));
        assertEquals("Ann", shown(multiple, R.id.app_widget_title));
        // Names are joined by a newline in the order the widget lists its ids, d1 then d2.
        assertEquals("Lamp\nFan", shown(multiple, R.id.app_widget_devices));
        assertEquals("u1", prefs.getUserIdStr());
        assertEquals(2, prefs.getAllDeviceJSONArray().length());
        // An id with nothing stored reads back as an empty string.
        assertEquals("", prefs.getAppWidgetDevicesJsonStr(77));
    }

    @Test
    public void updateAllAppWidgetSkipsEmptyAndRepeatedPayloads() {
        module.updateAllAppWidget(payload("Ann"));
        assertEquals("Ann", shown(single, R.id.app_widget_title));
        // Changing the stored nickname gives any redraw something new to show, so Ann still
        // showing proves that neither the repeat nor the empty payload redrew.
        prefs.setUserNicknameStr("Bob");
        module.updateAllAppWidget(payload("Ann"));
        module.updateAllAppWidget("");

        assertEquals("Ann", shown(single, R.id.app_widget_title));
        // The stored last payload is still the Ann one; the empty string did not take its place.
        assertEquals(payload("Ann"), prefs.getLastAppWidgetUpdateJsonStr());
    }

    @Test
    public void malformedPayloadIsRememberedAndWidgetsStillRedraw() {
        module.updateAllAppWidget(payload("Ann"));
        assertEquals("Ann", shown(multiple, R.id.app_widget_title));
        prefs.setUserNicknameStr("Bob");
        // A payload that fails to parse is still recorded as the last one, while the user id and
        // devices from the earlier payload are kept and the widgets redraw from storage, which is
        // why the changed nickname appears.
        module.updateAllAppWidget("{not json");

        assertEquals("{not json", prefs.getLastAppWidgetUpdateJsonStr());
        assertEquals("u1", prefs.getUserIdStr());
        assertEquals("Bob", shown(multiple, R.id.app_widget_title));
        assertEquals("Lamp\nFan", shown(multiple, R.id.app_widget_devices));
    }

    @Test
    public void sendBroadcastReachesBothWidgetsAndTheJsTask() {
        // Two broadcasts, one with empty data; each must start the JS service once.
        module.sendBroadcast("ACTION_DEVICE_CLICK", "{\"deviceid\":\"d1\"}");
        module.sendBroadcast("ACTION_DEVICE_CLICK", "");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowApplication application = shadowOf(MainApplication.getInstance());
        for (int i = 0; i < 2; i++) {
            Intent started = application.getNextStartedService();
            assertEquals(AppWidgetJsService.class.getName(), started.getComponent().getClassName());
            // The service is run through a real create and start so that it hands its task to the
            // headless JS context.
            Robolectric.buildService(AppWidgetJsService.class, started).create().startCommand(0, 1);
        }
        assertNull(application.getNextStartedService());
        List<HeadlessJsTaskConfig> tasks = HeadlessJsTaskContext.getInstance(app.reactContext).getStartedTasks();
        // Both tasks share the key AndroidWidgetTask; the one carrying the click JSON under
        // appWidgetData is second in the list and has a 15000 ms timeout.
        assertEquals(2, tasks.size());
        assertEquals("AndroidWidgetTask", tasks.get(0).getTaskKey());
        assertEquals("{\"deviceid\":\"d1\"}", tasks.get(1).getData().getString("appWidgetData"));
        assertEquals(15000, tasks.get(1).getTimeout());
    }

    /**
     * Opens a configure screen as the launcher does, with the widget id as an extra, and requires
     * that it has started MainActivity.
     */
    private Activity configure(Class<? extends AppWidgetActivity> screen, int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity;
    }

    private String request() {
        // The test relies on the callback having run before getAppWidgetIntentJsonStr returns;
        // otherwise answer[0] would still be null.
        String[] answer = new String[1];
        module.getAppWidgetIntentJsonStr(args -> answer[0] = (String) args[0]);
        return answer[0];
    }

    @Test
    public void configuredWidgetIsAcceptedThroughJs() throws Exception {
        Activity screen = configure(SingleAppWidgetActivity.class, single);
        JSONObject request = new JSONObject(request());
        // The request holds the widget id and, as its type, the configure screen's simple class
        // name.
        assertEquals(single, request.getInt("appWidgetId"));
        assertEquals("SingleAppWidgetActivity", request.getString("appWidgetType"));

        // A true result finishes the screen with RESULT_OK and the id, finishes MainActivity as
        // well, drops the application's reference to the screen, and empties the request.
        module.appWidgetCreatResult(true);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(single, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(app.activity.isFinishing());
        assertNull(MainApplication.getInstance().mSingleAppWidgetActivity);
        assertEquals("", request());
    }

    @Test
    public void refusedWidgetIsCancelled() {
        Activity screen = configure(MultipleAppWidgetActivity.class, multiple);
        // A request set from JS replaces the one the screen wrote and reads back unchanged.
        module.setAppWidgetIntentJsonStr("{\"step\":2}");
        assertEquals("{\"step\":2}", request());

        // False cancels, yet the result intent still carries the widget id.
        module.appWidgetCreatResult(false);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(multiple, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertNull(MainApplication.getInstance().mMultipleAppWidgetActivity);
    }
}
