/*
 * Wraps the app's default SharedPreferences in typed getters and setters for user data, device
 * lists, login and app-widget state, push messages and small settings. Every setter writes through
 * one editor created in the constructor and commits synchronously, so the value is on disk when
 * the call returns. Getters read straight from the preferences, with a fixed fallback per key.
 * Widget-specific values append the widget id to the key name, so each widget keeps its own entry.
 * The JSON helpers parse the stored string on each call and return null when it is empty or not
 * valid JSON.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesUtil {
    /**
     * Built from the runtime class name for the log lines below.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * This constructor leaves preferences and editor null, so every other method needs the Context
     * constructor.
     */
    private PreferencesUtil() { }
    public PreferencesUtil(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is created here and shared by all setters; each setter pairs its put with a
        // commit, so no change is left staged between calls.
        this.editor = preferences.edit();
        // Nothing has been put yet, so this apply stores no values.
        this.editor.apply();

    }
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    public void setFenrofenCameraToken(String token) {
        Log.i(TAG,"保存觅睿摄像头到本地");
        this.editor.putString("FenrofenCameraToken", token);
        // commit writes synchronously and returns a boolean that every setter except
        // saveJpushMessage ignores; on the main thread it blocks on disk I/O.
        this.editor.commit();
    }
    public String getFenrofenCameraToken() {
        String fenrofenCameraToken = this.preferences.getString("FenrofenCameraToken", "");
        // The log line notes the read without printing the token value.
        Log.i(TAG,"获取到的觅睿摄像头Token");
        return fenrofenCameraToken;
    }
    //用户的JSONObject
    public JSONObject getUserJSONObject() {
        String userJsonStr = getUserJsonStr();
        JSONObject userJsonObject = null;
        // An empty string means nothing was stored, so null is returned without parsing. A
        // non-empty string that is not a valid JSON object is logged and also yields null, so
        // callers must check for null.
        if (!TextUtils.isEmpty(userJsonStr)) {
            try {
                userJsonObject = new JSONObject(userJsonStr);
            } catch (Exception e){
                Log.e(TAG,Log.getStackTraceString(e));
            }
        }
        return userJsonObject;
    }
    //用户的JsonStr
    public String getUserJsonStr() {
        return this.preferences.getString("UserJsonStr", "");
    }
    //设置用户的JsonStr
    public void setUserJsonStr(String userJsonStr) {
        this.editor.putString("UserJsonStr", userJsonStr);
        this.editor.commit();
    }

    //用户的IdStr
    public String getUserIdStr() {
        return this.preferences.getString("UserIdStr", "");
    }
    //设置用户的IdStr
    public void setUserIdStr(String userIdStr) {
        this.editor.putString("UserIdStr", userIdStr);
        this.editor.commit();
    }
    //用户的NicknameStr
    public String getUserNicknameStr() {
        return this.preferences.getString("UserNicknameStr", "");
    }
    //设置用户的NicknameStr
    public void setUserNicknameStr(String nicknameStr) {
        this.editor.putString("UserNicknameStr", nicknameStr);
        this.editor.commit();
    }
    //所有的设备JSONArray
    public JSONArray getAllDeviceJSONArray() {
        String allDeviceJsonStr = getAllDeviceJsonStr();
        JSONArray allDeviceJsonArray = null;
        if (!TextUtils.isEmpty(allDeviceJsonStr)) {
            try {
                // The same empty-or-invalid-to-null rule applies, but the text must be a JSON
                // array; an object string such as {"a":1} fails here and returns null.
                allDeviceJsonArray = new JSONArray(allDeviceJsonStr);
            } catch (Exception e){
                Log.e(TAG,Log.getStackTraceString(e));
            }
        }
        return allDeviceJsonArray;
    }
    //所有的设备JsonStr
    public String getAllDeviceJsonStr() {
        return this.preferences.getString("AllDeviceJsonStr", "");
    }

    public void setAllDeviceJsonStr(String allDeviceJsonStr) {
        this.editor.putString("AllDeviceJsonStr", allDeviceJsonStr);
        this.editor.commit();
    }
    //获取AppWidget数据
    public JSONArray getAppWidgetDataJSONArray() {
        // This reads the key "AppWidgetDataJsonStr".
        String appWidgetDataJsonStr = getAppWidgetDataJsonStr();
        JSONArray appWidgetDataJsonArray = null;
        if (!TextUtils.isEmpty(appWidgetDataJsonStr)) {
            try {
                // The stored text must be a JSON array; empty or unparseable text gives null after
                // logging the exception.
                appWidgetDataJsonArray = new JSONArray(appWidgetDataJsonStr);
            } catch (Exception e){
                Log.e(TAG,Log.getStackTraceString(e));
            }
        }
        return appWidgetDataJsonArray;
    }
    //获取AppWidget数据
    public String getAppWidgetDataJsonStr(){
        return this.preferences.getString("AppWidgetDataJsonStr", "");
    }

    public void setAppWidgetDataJsonStr(String appWidgetDataJsonStr) {
        this.editor.putString("AppWidgetDataJsonStr", appWidgetDataJsonStr);
        this.editor.commit();
    }
    /**
     * These codes are stored under LoginStateInt. LOGIN_STATE_INIT is also what the getter returns
     * before any state is saved.
     */
    public static final int LOGIN_STATE_INIT			= 0;	//初始化
    public static final int LOGIN_STATE_UNLOGIN			= 1;	//未登录
    public static final int LOGIN_STATE_LOGINED			= 2;	//已登录
    public int getLoginStateInt(){
        return this.preferences.getInt("LoginStateInt", LOGIN_STATE_INIT);
    }
    public void setLoginStateInt(int loginStateInt) {
        this.editor.putInt("LoginStateInt", loginStateInt);
        this.editor.commit();
    }
    //appwidget 登录状态
    public int getAppWidgetLoginState(int appWidgetId){
        // The key is the prefix plus the widget id; for example, widget 42 reads
        // AppWidgetLoginState42, and a widget never set reads LOGIN_STATE_INIT.
        return this.preferences.getInt("AppWidgetLoginState" + appWidgetId, LOGIN_STATE_INIT);
    }
    //appwidget 登录状态
    public void setAppWidgetLoginState(int appWidgetId,int loginState){
        this.editor.putInt("AppWidgetLoginState" + appWidgetId, loginState);
        this.editor.commit();
    }
    //appwidget intent jsonString
    public String getAppWidgetIntentJsonStr(){
        return this.preferences.getString("AppWidgetIntentJsonStr", "");
    }
    //appwidget intent jsonString
    public void setAppWidgetIntentJsonStr(String appWidgetIntentJsonStr){
        this.editor.putString("AppWidgetIntentJsonStr", appWidgetIntentJsonStr);
        this.editor.commit();
    }

    public long getLastClickTimeLong() {
        // Returns 0 when no click time has been stored.
        return this.preferences.getLong("LastClickTimeLong", 0);
    }

    public void setLastClickTimeLong(long lastClickTimeLong) {
        this.editor.putLong("LastClickTimeLong", lastClickTimeLong);
        this.editor.commit();
    }
    //保存推送消息本地
    public void savePushMassegeToLocal(JSONObject massege) {
        // massege must not be null. Its JSON text is stored, and getLocalPushMassege hands it back
        // as a String, not a JSONObject.
        editor.putString("PushMassegeInfo", massege.toString());
        editor.commit();
    }
    //获取本地保存的推送消息
    public String getLocalPushMassege() {
        return preferences.getString("PushMassegeInfo", "");
    }
    //清除本地保存的推送消息
    public void clearPushMassege() {
        // After removal, getLocalPushMassege falls back to the empty string again.
        editor.remove("PushMassegeInfo");
        editor.commit();
    }
    //保存jpush消息本地
    public void saveJpushMessage(JSONObject massege) {
        editor.putString("JpushMassegeInfo", massege.toString());
        // Only this setter keeps the commit result; false means the write did not reach disk, and
        // that is logged.
        boolean saved = editor.commit();
        HLog.i(TAG,"保存到本地的jpush数据:"+saved);
    }
    //获取本地的jpush消息
    public String getJpushMessage() {
        return preferences.getString("JpushMassegeInfo", "");
    }
    //清除本地的jpush消息
    public void clearJpushMessage() {
        editor.remove("JpushMassegeInfo");
        editor.commit();
    }

    //获取LastAppWidgetUpdate数据
    public String getLastAppWidgetUpdateJsonStr(){
        return this.preferences.getString("LastAppWidgetUpdateJsonStr", "");
    }

    public void setLastAppWidgetUpdateJsonStr(String lastAppWidgetUpdateJsonStr) {
        this.editor.putString("LastAppWidgetUpdateJsonStr", lastAppWidgetUpdateJsonStr);
        this.editor.commit();
    }
    public String getLastAppWidgetTitleStr(int appWidgetId) {
        return this.preferences.getString("LastAppWidgetTitleStr" + appWidgetId, "");
    }

    public void setLastAppWidgetTitleStr(int appWidgetId,String appWidgetTitleStr) {
        // Titles are kept per widget id under their own key, so one widget's title never
        // overwrites another's.
        this.editor.putString("LastAppWidgetTitleStr" + appWidgetId, appWidgetTitleStr);
        this.editor.commit();
    }
    public String getAppWidgetDevicesJsonStr(int appWidgetId) {
        return this.preferences.getString("AppWidgetDevicesJsonStr" + appWidgetId, "");
    }

    public void setAppWidgetDevicesJsonStr(int appWidgetId,String appWidgetDevicesJsonStr) {
        this.editor.putString("AppWidgetDevicesJsonStr" + appWidgetId, appWidgetDevicesJsonStr);
        this.editor.commit();
    }
    //AppWidget的设备JSONArray
    public JSONArray getAppWidgetDevicesJSONArray(int appWidgetId) {
        String appWidgetDevicesJsonStr = getAppWidgetDevicesJsonStr(appWidgetId);
        JSONArray appWidgetDevicesJsonArray = null;
        if (!TextUtils.isEmpty(appWidgetDevicesJsonStr)) {
            try {
                // Parses this widget's device list; empty or invalid text yields null after
                // logging.
                appWidgetDevicesJsonArray = new JSONArray(appWidgetDevicesJsonStr);
            } catch (Exception e){
                Log.e(TAG,Log.getStackTraceString(e));
            }
        }
        return appWidgetDevicesJsonArray;
    }
    /**
     * These codes are stored per widget under AppWidgetDeviceListState; INIT is returned for a
     * widget never set.
     */
    public static final int APPWIDGET_DEVICELIST_STATE_INIT			= 0;	//初始化
    public static final int APPWIDGET_DEVICELIST_STATE_SHOW			= 1;	//显示
    public static final int APPWIDGET_DEVICELIST_STATE_HIDE			= 2;	//隐藏
    public int getAppWidgetDeviceListState(int appWidgetId) {
        return this.preferences.getInt("AppWidgetDeviceListState" + appWidgetId, APPWIDGET_DEVICELIST_STATE_INIT);
    }
    public void setAppWidgetDeviceListState(int appWidgetId,int appWidgetDeviceListState) {
        this.editor.putInt("AppWidgetDeviceListState" + appWidgetId, appWidgetDeviceListState);
        this.editor.commit();
    }
    public boolean getVibrateAble() {
        // Returns false until vibration is explicitly enabled.
        return this.preferences.getBoolean("VibrateAble", false);
    }
    public void setVibrateAble(boolean vibrateAble) {
        this.editor.putBoolean("VibrateAble", vibrateAble);
        this.editor.commit();
    }
    public String getLastAppWidgetDevicesJsonStr(int appWidgetId) {
        // This is a separate entry from getAppWidgetDevicesJsonStr for the same widget id, because
        // the key prefixes differ.
        return this.preferences.getString("LastAppWidgetDevicesJsonStr" + appWidgetId, "");
    }

    public void setLastAppWidgetDevicesJsonStr(int appWidgetId,String lastAppWidgetDevicesJsonStr) {
        this.editor.putString("LastAppWidgetDevicesJsonStr" + appWidgetId, lastAppWidgetDevicesJsonStr);
        this.editor.commit();
    }
    public void saveCurrentLanguage(String currentLanguage) {
        // The key selectLanguage differs from the method name; getCurrentLanguage reads the same
        // key.
        editor.putString("selectLanguage", currentLanguage);
        editor.commit();
    }
    public String getCurrentLanguage() {
        return preferences.getString("selectLanguage", "");
    }

    //保存警报的设备信息
    public void saveAlarmDeviceInfo(String alarmDeviceInfoStr){
        // The full value passed in is written to the log before saving.
        Log.i(TAG,"saveAlarmDeviceInfo:"+alarmDeviceInfoStr);
        this.editor.putString("alarmDeviceInfo", alarmDeviceInfoStr);
        this.editor.commit();
    }

    public String getAlarmDeviceInfo(){
        // Falls back to "[]", an empty JSON array, unlike the other string getters, so the result
        // parses as an array even when nothing was saved.
        return this.preferences.getString("alarmDeviceInfo", "[]");
    }

}
