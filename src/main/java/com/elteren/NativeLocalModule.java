/*
 * Native module that resolves a JS promise with a map holding the country code of the current
 * locale in the app's resources configuration. It rejects the promise if reading that
 * configuration throws.
 */
package com.elteren;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = NativeLocalModule.MODULE_NAME)
public class NativeLocalModule extends ReactContextBaseJavaModule {

  public static final String MODULE_NAME = "NativeLocalModule";
  private static final String TAG = "NativeLocalModule";
  private ReactApplicationContext mContext;

  public NativeLocalModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
  }
  @ReactMethod
  public void getLocalCountry(Promise promise) {
    WritableMap writableMap = Arguments.createMap();
    try {
      // getCountry gives the region part of the locale, which is an empty string when the locale
      // names no region.
      writableMap.putString("countryCode",mContext.getResources().getConfiguration().locale.getCountry());
      promise.resolve(writableMap);
    }catch (Exception e){
      Log.i(TAG,"获取本地Locale信息异常");
      promise.reject("123213","获取本地Locale信息异常");
    }
  }
  @Override
  public String getName() {
    return MODULE_NAME;
  }
}
