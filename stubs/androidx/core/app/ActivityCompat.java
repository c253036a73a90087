// Stand-in for androidx.core's ActivityCompat (an AAR, not on the class path): asks Android for the
// permissions; the answer reaches the activity's onRequestPermissionsResult.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
