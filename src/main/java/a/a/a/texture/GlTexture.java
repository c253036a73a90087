package a.a.a.texture;

import a.a.a.view.GlUtil;

import android.opengl.GLES30;

/**
 * Holds one texture id, created lazily by create(). Calls need a current GL context on the calling
 * thread.
 */
public class GlTexture {
    public final int unboundId = 0;
    private int textureId = 0;
    private boolean created = false;
    public GlTexture(){
    }

    /**
     * Deletes whatever id is held, even 0 before create(). created stays true afterwards, so
     * create() will not generate a new id.
     */
    public void delete(){
        GLES30.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public int getTextureId(){
        return textureId;
    }

    /**
     * Runs only once per instance; later calls return at once, even after delete().
     */
    public void create() {
        if (created) {
            return;
        }
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // 36197 = GL_TEXTURE_EXTERNAL_OES; linear filtering, clamp to edge on S and T
        GLES30.glBindTexture(36197, textureId);
        GlUtil.checkGlError("glBindTexture mTextureID");
        GLES30.glTexParameterf(36197, 10241, 9729.0f);
        GLES30.glTexParameterf(36197, 10240, 9729.0f);
        GLES30.glTexParameterf(36197, 10242, 33071);
        GLES30.glTexParameterf(36197, 10243, 33071);
        created = true;
    }
}
