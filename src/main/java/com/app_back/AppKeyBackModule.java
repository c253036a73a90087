/*
 * Registers an empty React Native module named AppKeyBackModule; it exposes no methods to JS.
 */
package com.app_back;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AppKeyBackModule extends ReactContextBaseJavaModule {

    public AppKeyBackModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppKeyBackModule";
    }
}
