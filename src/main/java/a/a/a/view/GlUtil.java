package a.a.a.view;

import android.opengl.GLES30;
import android.util.Log;

public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Logs the GL error raised by the operation just run, if any.
     */
    public static void checkGlError(String op) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
