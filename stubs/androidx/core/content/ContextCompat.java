// Stand-in for androidx.core's ContextCompat (an AAR, not on the class path): the permission state
// Android holds for this app.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
