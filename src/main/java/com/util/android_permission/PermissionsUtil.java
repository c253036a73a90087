package com.util.android_permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.galrenex.MainActivity;
import com.galrenex.MainApplication;

/**
 * Asks for runtime permissions through MainActivity, whose onRequestPermissionsResult answers
 * requests made with MainActivity.PERMISSION_REQUEST_CODE.
 */
public class PermissionsUtil {

    /**
     * True when there is at least one result and every one is granted.
     */
    public static boolean isGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers at once when every permission is held; otherwise asks for them and answers with the
     * user's choice. With showTip, a refusal shows the tip, whose confirm button opens the app's
     * settings screen.
     */
    public static void requestPermission(final Context context, final PermissionListener listener, String[] permissions,
                                         final boolean showTip, final TipInfo tip) {
        boolean granted = true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            listener.permissionGranted(permissions);
            return;
        }
        final MainActivity activity = MainApplication.getInstance().mMainActivity;
        if (activity == null) {
            listener.permissionDenied(permissions);
            return;
        }
        MainActivity.registerPermissionListener(new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {
                listener.permissionGranted(permission);
            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {
                if (showTip && tip != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle(tip.title)
                            .setMessage(tip.content)
                            .setNegativeButton(tip.cancel, null)
                            .setPositiveButton(tip.ensure, (dialog, which) -> gotoSetting(activity))
                            .show();
                }
                listener.permissionDenied(permission);
            }
        });
        activity.requestPermissions(permissions, MainActivity.PERMISSION_REQUEST_CODE);
    }

    /**
     * Opens the system screen of this app's settings, where permissions are changed by hand.
     */
    public static void gotoSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The texts of the tip shown after a refusal.
     */
    public static class TipInfo {
        public String title;
        public String content;
        public String cancel;
        public String ensure;

        public TipInfo(String title, String content, String cancel, String ensure) {
            this.title = title;
            this.content = content;
            this.cancel = cancel;
            this.ensure = ensure;
        }
    }
}
