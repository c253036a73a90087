// Stand-in for JPush (a cloud push service, not rebuilt): init reads the app key from the
// manifest's JPUSH_APPKEY meta-data, as JPush does; the phone's alias (set only once push is
// initialised with a key), the stop/resume state and the notification styles are kept as given.
// Notifications reach the app as JPush's broadcasts (cn.jpush.android.intent.*) to the receiver
// the manifest declares.
package cn.jpush.android.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class JPushInterface {
    private static String sAppKey;
    private static String sAlias;
    private static boolean sStopped;
    private static int sLatestNotificationNumber;
    private static final Map<Integer, BasicPushNotificationBuilder> sBuilders = new HashMap<>();

    public static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            sAppKey = info.metaData == null ? null : info.metaData.getString("JPUSH_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            sAppKey = null;
        }
    }

    public static void setAlias(Context context, int sequence, String alias) {
        if (sAppKey != null && !sAppKey.isEmpty()) {
            sAlias = alias;
        }
    }

    public static void deleteAlias(Context context, int sequence) {
        sAlias = null;
    }

    /** The alias the push service holds for this phone. */
    public static String getAlias() {
        return sAlias;
    }

    public static void stopPush(Context context) {
        sStopped = true;
    }

    public static void resumePush(Context context) {
        sStopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return sStopped;
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
        sLatestNotificationNumber = maxNum;
    }

    public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
        sBuilders.put(builderId, builder);
    }
}
