// Stand-in for React Native's bridge: the face of a JS module native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
