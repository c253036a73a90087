// Stand-in for the Ezviz SDK's MediaScanner: hands a finished file to Android's media scanner so
// that the gallery shows it.
package com.videogo.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

public class MediaScanner {
    private final Context mContext;

    public MediaScanner(Context context) {
        mContext = context;
    }

    /** fileType is the file's extension ("mp4", "png"). */
    public void scanFile(String path, String fileType) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
        MediaScannerConnection.scanFile(mContext, new String[]{path}, new String[]{mimeType}, null);
    }
}
