/*
 * Declares a single callback that passes an int status to its implementer.
 */
package com.ixrelor.ipcam.lib.control;

public interface NetDetectInterFace {
    void onNetChange(int netStatus);
}
