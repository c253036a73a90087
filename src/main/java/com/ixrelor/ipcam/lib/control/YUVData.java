/*
 * Holds a picture's width and height with the ByteBuffer of its data, stored as given.
 */
package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

public class YUVData {
    public int width;
    public int height;
    public ByteBuffer buffer;

    public YUVData(int width, int height, ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
    }
}
