/*
 * Creates one OpenGL texture name on the external OES target and gives it linear filtering with
 * edge clamping. create does its work once per instance, guarded by the created flag, and must run
 * on a thread with a current GL context. getTextureId returns 0 until create has run, and delete
 * hands the stored name back to GL.
 */
package a.a.a.texture;

import a.a.a.view.GlUtil;

import android.opengl.GLES11Ext;
import android.opengl.GLES30;

public class GlTexture {
    /**
     * 0 is the GL name that means no texture, so callers can compare against it or bind it to
     * unbind the external target.
     */
    public final int unboundId = 0;
    private int textureId = 0;
    private boolean created = false;
    public GlTexture(){
    }

    public void delete(){
        GLES30.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public int getTextureId(){
        return textureId;
    }

    /**
     * The created flag makes repeat calls return without allocating another texture name, so
     * calling create every frame is cheap.
     */
    public void create() {
        if (created) {
            return;
        }
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // linear filtering, clamp to edge on S and T
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlUtil.checkGlError("glBindTexture mTextureID");
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        // Set only after generation and setup, so an exception thrown above leaves the next call
        // free to retry.
        created = true;
    }
}
