/*
 * Declares a single no-argument callback that implementers run when notified.
 */
package com.calnoto;

interface RegisterCallBackListener {
    void callBack();
}
