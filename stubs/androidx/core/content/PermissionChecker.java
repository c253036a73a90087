// Stand-in for androidx.core's PermissionChecker (an AAR, not on the class path): answers from the
// permission state Android holds for this app.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
