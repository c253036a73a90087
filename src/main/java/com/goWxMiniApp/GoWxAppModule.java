/*
 * A native module with no methods, visible to JS only by the name GoWxAppModule.
 */
package com.goWxMiniApp;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class GoWxAppModule extends ReactContextBaseJavaModule {

    public GoWxAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "GoWxAppModule";
    }
}
