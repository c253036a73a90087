// Stand-in for React Native's bridge: Callback, a JS function native code may call once.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
