package com.norvedex;

import com.facebook.react.bridge.WritableMap;

/**
 * Receives the place picked on the map screen ({latitude, longitude, location}) with the request
 * code it was started with.
 */
public interface onClickMapListener {
    void listener(WritableMap map, int requestCode);
}
