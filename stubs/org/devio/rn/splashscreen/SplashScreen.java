// Stand-in for react-native-splash-screen: show puts a plain dialog over the activity until JS hides
// it (with the JS module, not here).
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class SplashScreen {
    public static void show(Activity activity, boolean fullScreen) {
        Dialog mSplashDialog = new Dialog(activity, fullScreen
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        mSplashDialog.setContentView(new View(activity));
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
    }
}
