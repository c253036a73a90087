// Stand-in for the Ezviz SDK's MediaScanner helper: hands a saved picture or video to Android's
// media scanner, so it shows in the gallery.
package com.videogo.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaScanner {
    private final Context mContext;

    public MediaScanner(Context context) {
        mContext = context;
    }

    public void scanFile(String path, String type) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }
}
