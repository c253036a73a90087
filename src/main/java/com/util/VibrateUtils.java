/*
 * Vibration helpers: Vibrate runs the vibrator through the application unconditionally, while the
 * lowercase vibrate overloads run only when PreferencesUtil reports vibration enabled and a
 * vibrator service exists, defaulting to 200 ms.
 */
package com.util;

import android.content.Context;
import android.os.Vibrator;

import com.galrenex.MainApplication;

import common.PreferencesUtil;

public class VibrateUtils {

    public static void Vibrate(MainApplication application, long milliseconds) {
        Vibrator vib = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    public static void vibrate(Context context) {
        vibrate(context, 200);
    }
    public static void vibrate(Context context, long milliseconds) {
        PreferencesUtil preferencesUtil=new PreferencesUtil(context);
        if(preferencesUtil.getVibrateAble()){
            Vibrator  vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if(vib!=null)
            vib.vibrate(milliseconds);
        }
    }
}
