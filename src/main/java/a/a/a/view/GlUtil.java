package a.a.a.view;

import android.opengl.GLES30;
import android.util.Log;

public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Logs the GL errors raised since the last check, with the operation that was run.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
