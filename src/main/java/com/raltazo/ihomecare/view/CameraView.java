/*
 * Plays a camera's live H.264 stream in a GLSurfaceView. The library calls onFrameChange with the
 * stream size and sendRawBuf with each frame; sendRawBuf creates the MediaCodec decoder lazily,
 * feeds it, and releases decoded frames onto a Surface built on a SurfaceTexture. Each decoded
 * frame fires onFrameAvailable, which asks for a draw; onDrawFrame, on the GL thread, latches that
 * image and draws a quad sized by fit() and the gesture state in position. This object's lock
 * guards decoder, surface, surfaceTexture and api, which the library's thread, the GL thread and
 * the UI thread all touch.
 */
package com.raltazo.ihomecare.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.P2pApiListener;
import com.ixrelor.ipcam.lib.control.RawFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import a.a.a.texture.GlTexture;
import a.a.a.view.GestureController;
import a.a.a.view.GlUtil;
import a.a.a.view.MatrixManager;
import a.a.a.view.PositionScale;

/**
 * Shows a camera's video: the P2P library hands it the H.264 frames, MediaCodec decodes them onto
 * a SurfaceTexture, and OpenGL draws that texture, fitted to the view, pinch-zoomed and dragged.
 */
public class CameraView extends GLSurfaceView implements GLSurfaceView.Renderer, P2pApiListener,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "CameraView";
    private static final String MIME = "video/avc";
    /**
     * uMVPMatrix places the quad; uTexMatrix is the SurfaceTexture's own transform, mapping the
     * decoder's output, with any crop or flip, into texture coordinates.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * Decoded frames live in an external OES texture, so the shader needs this extension and
     * samplerExternalOES rather than sampler2D.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    /** The picture's quad: x, y, s, t per corner. */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    /** Told the decoded picture's size and each decoded frame. */
    public interface OpenGLCamraInterface {
        /**
         * Called on the library's thread from sendRawBuf when the decoder reports its output
         * format.
         */
        void onVideoSizeChanged(int width, int height);

        /**
         * count is this view's running total of frames released for display; it starts at 1 and is
         * never reset.
         */
        void onFrameDecoded(int count);
    }

    private final GlTexture texture = new GlTexture();
    private final MatrixManager matrix = new MatrixManager();
    private final PositionScale position = new PositionScale();
    private final GestureController gesture;
    /**
     * glVertexAttribPointer needs a direct buffer in native order; the 16 floats are 4 corners of
     * 4 floats each, read with a 16-byte stride.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    /**
     * Filled by getTransformMatrix under the lock and read later in the same onDrawFrame.
     */
    private final float[] texMatrix = new float[16];
    private OpenGLCamraInterface openGLCamraInterface;
    private Base_P2P_Api api;
    /**
     * Created at the first frame after each release, and used only under this object's lock.
     */
    private MediaCodec decoder;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int program;
    /**
     * frameWidth and frameHeight come from the library and configure the decoder; videoWidth and
     * videoHeight come from the decoder and drive fit(); viewWidth and viewHeight are the GL
     * surface size.
     */
    private int frameWidth, frameHeight, videoWidth, videoHeight, viewWidth, viewHeight;
    private int frameCount;

    public CameraView(Context context) {
        super(context);
        // GLSurfaceView needs the client version before setRenderer, and setRenderMode only after
        // it, since the render thread is made by setRenderer.
        setEGLContextClientVersion(3);
        setRenderer(this);
        // Only requestRender draws: new decoded frames and gestures call it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        gesture = new GestureController(context, new GestureController.NoOpGestureCallback() {
            @Override
            public boolean onScale2(float xfocus, float yfocus, float scaleFactor) {
                // The scale stays within [1, 4]: at 3.5, a pinch factor of 1.5 gives 5.25, which
                // is stored as 4.
                position.scale = Math.max(1, Math.min(4, position.scale * scaleFactor));
                requestRender();
                return true;
            }

            @Override
            public boolean onScroll2(float dx, float dy, float x, float y) {
                // Pixels are turned into GL units, where the view spans 2 (from -1 to 1); y
                // changes sign because screen y grows downward and GL y grows upward.
                position.x -= 2 * dx / getWidth();
                position.y += 2 * dy / getHeight();
                requestRender();
                return true;
            }

            @Override
            public boolean onFling2(float vx, float vy, float x, float y) {
                // Returning false leaves flings, and single taps below, unhandled.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed2(float x, float y) {
                return false;
            }

            @Override
            public void onUp() {
                // the picture keeps covering the view where it is larger than the view
                float[] fit = fit();
                // With fit {1, 0.5} and scale 3, maxX is 2 and maxY is 0.5, so x is clamped to
                // [-2, 2]; at scale 1, maxY is max(0, -0.5) = 0 and the picture stays centred.
                float maxX = Math.max(0, position.scale * fit[0] - 1);
                float maxY = Math.max(0, position.scale * fit[1] - 1);
                position.x = Math.max(-maxX, Math.min(maxX, position.x));
                position.y = Math.max(-maxY, Math.min(maxY, position.y));
                requestRender();
            }
        });
    }

    public void setOpenGLCamraInterface(OpenGLCamraInterface openGLCamraInterface) {
        this.openGLCamraInterface = openGLCamraInterface;
    }

    /** Takes the frames of this device of the library. */
    public synchronized void setP2pApi(Base_P2P_Api api) {
        // Synchronized with releaseGl and onSurfaceCreated, which read and clear api.
        this.api = api;
        api.setFrameChangeInterface(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gesture.onTouchEvent(event);
        // Always consumes the event, so the gesture controller sees the whole touch sequence.
        return true;
    }

    @Override
    public void refreshDid(String strDid) {
        Log.i(TAG, "refreshDid:" + strDid);
    }

    /** The stream's size: the decoder opens for it with the next frame. */
    @Override
    public synchronized boolean onFrameChange(Base_P2P_Api api, int width, int height) {
        // Returns true whatever the size, even 0x0.
        frameWidth = width;
        frameHeight = height;
        releaseDecoder();
        return true;
    }

    @Override
    public synchronized void sendRawBuf(Base_P2P_Api api, RawFrame rawframe) {
        try {
            if (decoder == null) {
                // If surface is still null because there is no GL surface yet, MediaCodec is
                // configured to decode without rendering, and the output is later released with
                // render false.
                MediaFormat format = MediaFormat.createVideoFormat(MIME, frameWidth, frameHeight);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, rawframe.buffer.length);
                decoder = MediaCodec.createDecoderByType(MIME);
                decoder.configure(format, surface, null, 0);
                decoder.start();
            }
            // Waits up to 10 ms (the timeout is in microseconds) for an input slot; if none frees
            // up, this frame is dropped.
            int in = decoder.dequeueInputBuffer(10000);
            if (in >= 0) {
                // Only the first length bytes are frame data; the presentation time is timeStamp
                // times 1000, in the microseconds MediaCodec expects, so 40 becomes 40000.
                decoder.getInputBuffer(in).put(rawframe.buffer, 0, rawframe.length);
                decoder.queueInputBuffer(in, 0, rawframe.length, rawframe.header.timeStamp * 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // Drains every ready output without waiting until the codec answers try-again; other
            // negative codes match neither branch and the loop goes on.
            while ((out = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = decoder.getOutputFormat();
                    // The decoded size can differ from frameWidth and frameHeight, and fit() uses
                    // this one.
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (openGLCamraInterface != null) {
                        openGLCamraInterface.onVideoSizeChanged(videoWidth, videoHeight);
                    }
                } else if (out >= 0) {
                    // to the SurfaceTexture, which asks for a draw
                    decoder.releaseOutputBuffer(out, surface != null);
                    frameCount++;
                    if (openGLCamraInterface != null) {
                        openGLCamraInterface.onFrameDecoded(frameCount);
                    }
                }
            }
        } catch (Exception e) {
            // Any codec failure drops the decoder, and the next frame builds a fresh one.
            Log.e(TAG, "decode error", e);
            releaseDecoder();
        }
    }

    private void releaseDecoder() {
        // Every caller holds this object's lock; null tells sendRawBuf to create a new codec.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // requestRender may be called from any thread, including the one the SurfaceTexture
        // delivers on.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time the EGL context is created, so the texture and program
        // are made anew each time.
        texture.create();
        program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, loadShader(GLES30.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES30.glAttachShader(program, loadShader(GLES30.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        // Binding locations 0 and 1 before linking lets onDrawFrame use those indices without
        // looking them up.
        GLES30.glBindAttribLocation(program, 0, "aPosition");
        GLES30.glBindAttribLocation(program, 1, "aTextureCoord");
        GLES30.glLinkProgram(program);
        GlUtil.checkGlError("glLinkProgram");
        synchronized (this) {
            // Under the lock because sendRawBuf reads surface on the library's thread.
            surfaceTexture = new SurfaceTexture(texture.getTextureId());
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
            // decoding starts again on the surface, from the next I-frame
            releaseDecoder();
            if (api != null) {
                // A fresh decoder cannot decode the frames that follow until a key frame arrives,
                // so the library is asked for one.
                api.reGetIFrame();
            }
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        GlUtil.checkGlError("glCompileShader");
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES30.glViewport(0, 0, width, height);
        // Kept for fit(), which runs on the GL thread in onDrawFrame and on the UI thread in onUp.
        viewWidth = width;
        viewHeight = height;
    }

    /** How much of the view the picture takes across and down, keeping its aspect. */
    private float[] fit() {
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            // Until both sizes are known, the picture fills the whole view.
            return new float[]{1, 1};
        }
        // Video 1280x720 in a 1080x1920 view gives 1280*1920/720/1080 ≈ 3.16 > 1, so fit is {1,
        // 0.316}: the full width and about 32% of the height.
        float ratio = (float) videoWidth * viewHeight / videoHeight / viewWidth;
        return ratio > 1 ? new float[]{1, 1 / ratio} : new float[]{ratio, 1};
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            // There is no draw before onSurfaceCreated or after releaseGl; the cleared screen
            // shows.
            if (surfaceTexture == null) {
                return;
            }
            // updateTexImage must run on the GL thread with the context current, and latches the
            // newest decoded frame.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
        float[] fit = fit();
        // An ortho box of ±1 puts the quad's corners on the view's edges at scale 1; an eye at z 1
        // with near 0 and far 2 keeps the z 0 quad inside.
        matrix.setOrtho(-1, 1, -1, 1, 0, 2);
        // The eye moves opposite to the pan, so a positive position.x shifts the picture right.
        matrix.setLookAt(-position.x, -position.y, 1, -position.x, -position.y, 0, 0, 1, 0);
        matrix.resetModel();
        // At scale 1 with fit {1, 0.316}, the quad spans the width and 31.6% of the height.
        matrix.scale(position.scale * fit[0], position.scale * fit[1], 1);
        GLES30.glUseProgram(program);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.getTextureId());
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "uMVPMatrix"), 1, false, matrix.getMvpMatrix(), 0);
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Position 0 starts the xy pairs and position 2 the st pairs; the 16-byte stride skips the
        // other pair of each corner.
        quad.position(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 16, quad);
        GLES30.glEnableVertexAttribArray(0);
        quad.position(2);
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 16, quad);
        GLES30.glEnableVertexAttribArray(1);
        // The four corners as a strip form the two triangles of the rectangle.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
    }

    /** Stops taking frames and frees the decoder and the surface, then the GL objects. */
    public void releaseGl() {
        // Under the lock, so no sendRawBuf is in the middle of decoding while its decoder and
        // surface are freed.
        synchronized (this) {
            if (api != null) {
                api.setFrameChangeInterface(null);
                api = null;
            }
            releaseDecoder();
            if (surfaceTexture != null) {
                // surface wraps surfaceTexture, so it is released first.
                surface.release();
                surfaceTexture.release();
                surface = null;
                surfaceTexture = null;
            }
        }
        // Deleting GL objects needs the GL context, so it runs on the GL thread through
        // queueEvent, not on the calling thread.
        queueEvent(() -> {
            texture.delete();
            GLES30.glDeleteProgram(program);
        });
    }
}
