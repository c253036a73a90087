/*
 * Single-method callback; LocationUtil passes it the resolved place name or the default text.
 */
package com.norvedex;

public interface OnDataFinishedListener {
    void onFinishedCallBack(String s);
}
