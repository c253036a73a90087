/*
 * Holds model, view and projection matrices as 16-float column-major arrays and combines them into
 * one MVP matrix for a shader. The model matrix accumulates rotate and scale calls, while the
 * setters overwrite the view or projection matrix outright. getMvpMatrix can be called at any time
 * and reflects the latest state.
 */
package a.a.a.view;

import android.opengl.Matrix;

public class MatrixManager {
    /**
     * Each array starts as identity through the constructor's reset call.
     */
    private float[] modelMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];

    public MatrixManager() {
        reset();
    }

    public void reset() {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    /**
     * Clears rotations and scales, leaving camera and projection untouched; call it before
     * rebuilding a frame's model transforms.
     */
    public void resetModel() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public void setFrustum(float left, float right, float bottom, float top, float zNear, float zFar) {
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, zNear, zFar);
    }

    /**
     * rotateM multiplies on the right, so the last rotate or scale call is the first one applied
     * to a vertex.
     */
    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(modelMatrix, 0, angle, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(modelMatrix, 0, x, y, z);
    }

    public void setOrtho(float left, float right, float bottom, float top, float zNear, float zFar) {
        Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, zNear, zFar);
    }

    public void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Computes projection × view × model, so vertices go through model, then view, then
     * projection. A fresh array is allocated on each call, so callers may keep the result.
     */
    public float[] getMvpMatrix() {
        float[] mvMatrix = new float[16];
        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);
        return mvpMatrix;
    }
}
