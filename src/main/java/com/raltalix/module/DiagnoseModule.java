/*
 * Runs a network traceroute for JavaScript and reports the result through a Promise.
 * startTraceRoute starts a background thread that builds a TracerouteWithPing task, registers
 * callbacks and executes it toward the given address with a hop limit of 40. The per-hop and start
 * callbacks only log; onEnd gathers every recorded route into one text report and resolves, while
 * onError rejects with code "-101".
 */
package com.raltalix.module;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.util.LogUtil;
import com.util.TraceRoute.TracerouteContainer;
import com.util.TraceRoute.TracerouteWithPing;

@ReactModule(name = DiagnoseModule.MODULE_NAME)
public class DiagnoseModule extends ReactContextBaseJavaModule {

    private static final String TAG = DiagnoseModule.class.getSimpleName();
    public static final String MODULE_NAME = "DiagnoseModule";
    /**
     * Sent as the string "-101" because Promise.reject takes its code as a String.
     */
    private static final int error_traceRoute = -101;
    /**
     * Maximum time-to-live handed to executeTraceroute, which limits the trace to 40 hops.
     */
    private static final int maxTtl = 40;
    private int aaa = 0;
    private boolean isgo = false;

    public DiagnoseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startTraceRoute(final String ipAddress, final Promise promise) {
        LogUtil.log(TAG, "begin 1111traceroute" + ipAddress);
        // The trace runs on its own thread so the React method returns at once; each call starts a
        // separate thread with its own task.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TracerouteWithPing tracerouteTask = new TracerouteWithPing();

                tracerouteTask.setCallBack(new TracerouteWithPing.CallBack() {
                    @Override
                    public void onTrace(TracerouteContainer container) {
                        Log.i(TAG, "container is :" + container.toString());
                    }

                    @Override
                    public void onStartIP(String startIP) {
                        Log.i(TAG, "IP is :" + startIP);
                    }

                    @Override
                    public void onEnd(boolean endFlag) {

                        Log.i(TAG, "end is" + endFlag);
                        WritableMap writableMap = Arguments.createMap();

                        String logStr = "";
                        // Routes are joined one per line, each followed by "\n", so an empty
                        // routes list yields an empty logStr; the task is read here, which is why
                        // it is declared final outside the callback.
                        for (TracerouteContainer traceContainer : tracerouteTask.routes) {
                            logStr = logStr + traceContainer.toString() + "\n";
                        }

                        writableMap.putString("logStr", logStr);
                        // The boolean end flag is sent as 1 or 0, so JavaScript receives a number
                        // rather than a boolean.
                        writableMap.putInt("isSuccess", endFlag ? 1 : 0);
                        writableMap.putString("ip", tracerouteTask.ipToPing);
                        promise.resolve(writableMap);
                    }

                    @Override
                    public void onError(Exception e) {
                        promise.reject(String.valueOf(error_traceRoute), "traceRoute error");
                    }
                });
                Log.i(TAG, "begin traceroute" + ipAddress);
                tracerouteTask.executeTraceroute(ipAddress, maxTtl);
            }
        }).start();
    }





    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
