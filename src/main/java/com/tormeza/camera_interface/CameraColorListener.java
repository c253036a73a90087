package com.tormeza.camera_interface;

import com.facebook.react.bridge.WritableMap;

/**
 * Receives the colour picked on the camera screen ({colorR, colorG, colorB}, or empty) with the
 * request code it was started with.
 */
public interface CameraColorListener {
    void listener(WritableMap map, int requestCode);
}
