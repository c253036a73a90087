// Stand-in for androidx.core's FileProvider (served only as an AAR). getUriForFile maps a file to
// a content URI through the <external-files-path> roots of the provider's
// android.support.FILE_PROVIDER_PATHS xml, as the real one does. The provider side (serving the
// file to another app) is not part of the stand-in.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            XmlResourceParser xml = context.getPackageManager()
                    .resolveContentProvider(authority, PackageManager.GET_META_DATA)
                    .loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                // The real FileProvider also maps files-path, cache-path, external-path and other
                // roots. This stub reads only external-files-path, so files under any other root
                // throw IllegalArgumentException here.
                if (type == XmlPullParser.START_TAG && "external-files-path".equals(xml.getName())) {
                    String root = new File(context.getExternalFilesDir(null), xml.getAttributeValue(null, "path")).getCanonicalPath();
                    if (path.startsWith(root + File.separator)) {
                        return new Uri.Builder().scheme("content").authority(authority)
                                .encodedPath(Uri.encode(xml.getAttributeValue(null, "name")) + "/"
                                        + Uri.encode(path.substring(root.length() + 1), "/")).build();
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // query and getType give null here, whereas the real provider answers a display-name/size
        // cursor and a MIME type from the file's extension.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
