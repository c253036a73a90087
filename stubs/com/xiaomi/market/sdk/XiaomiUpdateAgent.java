// Stand-in for the Xiaomi market SDK (an app store service). The store holds the version of the
// app published last (publish, with the package name the store lists it by). update answers the
// listener with 0 and that listing when its version code is above the installed one, else with 1.
// arrange downloads the newer APK with the phone's DownloadManager into the app's external
// Download/updates/<package><versionCode>.
package com.xiaomi.market.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

public class XiaomiUpdateAgent {
    private static String sPackageName;
    private static UpdateResponse sPublished;
    private static XiaomiUpdateListener sListener;
    private static Context sContext;
    private static UpdateResponse sUpdate;

    public static void publish(String packageName, UpdateResponse listing) {
        sPackageName = packageName;
        sPublished = listing;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        // The stand-in shows no dialog of its own: the listener gets every answer.
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        sContext = context.getApplicationContext();
        int installed;
        try {
            installed = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        sUpdate = sPublished != null && sPublished.versionCode > installed ? sPublished : null;
        if (sListener != null) {
            sListener.onUpdateReturned(sUpdate != null ? 0 : 1, sPublished != null ? sPublished : new UpdateResponse());
        }
    }

    public static void arrange() {
        if (sUpdate == null) {
            return;
        }
        DownloadManager dm = (DownloadManager) sContext.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(new DownloadManager.Request(Uri.parse(sUpdate.path)).setDestinationInExternalFilesDir(sContext,
                Environment.DIRECTORY_DOWNLOADS, "updates/" + sPackageName + sUpdate.versionCode));
    }
}
