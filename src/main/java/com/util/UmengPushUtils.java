/*
 * Static helpers: a 32-character lowercase hex MD5 of a string, a check that this app's activity
 * tops the most recent task, and switching the application's resources to a locale chosen from a
 * JSON map held by the application.
 */
package com.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galrenex.MainApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengPushUtils {
    private static final String TAG = UmengPushUtils.class.getSimpleName();

    /**
     * Hashes the UTF-8 bytes with MD5 and writes each of the 16 bytes as two hex digits. 0xFF &
     * turns a signed byte such as -1 into 255 ("ff"), and single-digit values get a leading zero,
     * so 10 becomes "0a". Returns "" if MD5 or UTF-8 is unavailable.
     */
    public static String calUmengAlias(String raw_alias) {
        String md5_ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5") ;
            md.update(raw_alias.getBytes("UTF-8"));
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                if (Integer.toHexString(0xFF & byteData[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & byteData[i]));
                }else{
                    sb.append(Integer.toHexString(0xFF & byteData[i]));
                }
            }
            md5_ret = sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }

        Log.d(TAG, "md5 value:" + md5_ret);
        return md5_ret;
    }

    /**
     * This is true only when the top activity of the most recent task belongs to this app's
     * package.
     */
    public static boolean isRunningForeground(Context context) {
        // Asks only for the single most recent task and reads the package of its top activity.
        ComponentName topActivity = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
        String packageName = topActivity.getPackageName();
        Log.i(TAG, "isRunningForeground: currentPackageName:" + packageName + " ,getPackageName:" + context.getPackageName());

        return !TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName());
    }

    /**
     * Looks up language in the application's languageJson, whose values are cast to Locale. A
     * missing key or a JSONException keeps Traditional Chinese. The result is written into the
     * application's resource configuration.
     */
    public static void setInternationalLanguage(String language) {
        Resources resources = MainApplication.getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Locale locale = Locale.TRADITIONAL_CHINESE;
        JSONObject js = MainApplication.getInstance().languageJson;
        try {
            if (js.has(language)) {
                locale = (Locale)js.get(language);
            } else {
                locale = Locale.TRADITIONAL_CHINESE;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        configuration.locale = locale;
        resources.updateConfiguration(configuration, metrics);
    }
}
