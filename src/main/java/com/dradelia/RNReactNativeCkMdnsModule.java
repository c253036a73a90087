/*
 * Exposes mDNS service discovery to JavaScript through JmDNS, reporting results only as device
 * events. scan builds a service type string and hands a task to a thread pool. Under the module's
 * monitor, that task closes any earlier JmDNS instance, takes a Wi-Fi multicast lock, creates a
 * new instance and registers a listener. The listener turns added, removed and resolved services
 * into events. stop uses the same monitor to close the instance and drop the lock, so the JmDNS
 * instance, the listener and the lock field are changed by one scan or stop at a time.
 */
package com.dradelia;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.Nullable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@ReactModule(name = RNReactNativeCkMdnsModule.MODULE_NAME)
public class RNReactNativeCkMdnsModule extends ReactContextBaseJavaModule {

    //Module 名字
    public static final String MODULE_NAME = "RNReactNativeCkMdnsModule";
    /**
     * Tag for every Log.i call in this module.
     */
    private static final String LOG_TAG_JMDNS = "JMSND Log";
    /**
     * Emitted with a null payload after stop closes the instance.
     */
    public final static String RNCKMdnsStop ="RNCKMdnsStop";
    /**
     * Emitted with a null payload when closing or creating JmDNS throws IOException.
     */
    public final static String RNCKMdnsError ="RNCKMdnsError";
    /**
     * Payload is a map holding only the service name.
     */
    public final static String RNCKMdnsRemove ="RNCKMdnsRemove";
    /**
     * Payload is a map holding only the service name; the full details come later with the
     * resolved event.
     */
    public final static String RNCKMdnsFound ="RNCKMdnsFound";
    /**
     * Payload holds name, fullName, host, port, an addresses array and a txt map of string
     * properties.
     */
    public final static String RNCKMdnsResolved="RNCKMdnsResolved";

    /**
     * Null means no lock is held; acquire only creates one when this is null, so repeated acquires
     * hold a single lock.
     */
    private  WifiManager.MulticastLock mLock = null;
    /**
     * The running discovery instance, or null when none; each scan replaces it and stop clears it.
     */
    private JmDNS rnCKMdnsJmDNS = null;
    /**
     * Each scan runs on a pool thread, so the blocking JmDNS.create never runs on the calling
     * bridge thread.
     */
    private ExecutorService cachePool = null;

    private final ReactApplicationContext reactContext;
    /**
     * Kept so that the next scan can unregister it before closing the old instance.
     */
    private ServiceListener serviceListener = null;

    public RNReactNativeCkMdnsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.cachePool = Executors.newCachedThreadPool();
    }

    @Override
    public String getName() {
        return "RNReactNativeCkMdns";
    }

    @ReactMethod
    public void scan(String type, String protocol, String domain) {
        // For example, type "http", protocol "tcp" and domain "local." give "_http._tcp.local.".
        String serviceType = "_" +  type + "._" + protocol + "." + domain;
        Log.i(LOG_TAG_JMDNS,"scan scan scan");
        // Returns at once; two quick scans run on separate threads but take the monitor in turn,
        // so the later one tears down the earlier one's instance.
        this.cachePool.submit(createScanRunable(serviceType));
    }


    @ReactMethod
    public synchronized void stop() {
        // This runs on the calling thread, after any scan that is setting up its instance. It emits
        // the stop event and releases the multicast lock only when close succeeds. On IOException
        // it emits the error event and leaves the instance set.
        if (this.rnCKMdnsJmDNS != null) {
            try {
                this.rnCKMdnsJmDNS.close();
                this.rnCKMdnsJmDNS = null;
                sendEvent(RNCKMdnsStop,null);
                releaseMulticastLock();

            } catch (IOException e) {
                sendEvent(RNCKMdnsError,null);
                 e.printStackTrace();
            }
        }
    }

    /**
     * Builds a task that closes the given instance, skips null and only prints an IOException; it
     * leaves the module's fields and the multicast lock untouched.
     */
    private Runnable closeJmsndRunnable(JmDNS jmDNS){
        return new Runnable() {
            @Override
            public void run() {

                if (jmDNS != null) {
                    try {
                        Log.i(LOG_TAG_JMDNS,"close before");
                        jmDNS.close();
                        Log.i(LOG_TAG_JMDNS,"close after");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }


    private Runnable createScanRunable(String serviceType) {
        return new Runnable() {
            @Override
            public void run() {
                // One scan or stop at a time: the fields and the lock are the module's.
                synchronized (RNReactNativeCkMdnsModule.this) {
                    try {
                        // Tears down the previous scan's listener, instance and lock before
                        // starting again, so at most one instance and lock exist.
                        if (rnCKMdnsJmDNS != null) {
                            Log.i(LOG_TAG_JMDNS,"close before");
                            rnCKMdnsJmDNS.removeServiceListener(serviceType,serviceListener);
                            rnCKMdnsJmDNS.close();
                            releaseMulticastLock();
                            Log.i(LOG_TAG_JMDNS,"close after");
                            serviceListener = null;
                            rnCKMdnsJmDNS = null;
                        }
                        Log.i(LOG_TAG_JMDNS,"crate before");
                        // The lock is taken before create so that multicast packets reach the app
                        // while JmDNS is listening.
                        acquireMulticastLock();
                        JmDNS jmdns = JmDNS.create();
                        Log.i(LOG_TAG_JMDNS,"crate after");

                        // Stored before the listener is added so that a stop that follows can
                        // close this instance.
                        rnCKMdnsJmDNS = jmdns;
                        // This local shadows the field of the same name; it is copied into the
                        // field further down.
                        ServiceListener serviceListener = new ServiceListener() {
                            @Override
                            public void serviceAdded(ServiceEvent serviceEvent) {
                                ServiceInfo serviceInfo = serviceEvent.getInfo();
                                Log.i(LOG_TAG_JMDNS,"addServiceListener serviceAdded "+ serviceInfo.getName());
                                WritableMap responseData = new WritableNativeMap();
                                responseData.putString("name", serviceInfo.getName());
                                sendEvent(RNCKMdnsFound,responseData);
                            }

                            @Override
                            public void serviceRemoved(ServiceEvent serviceEvent) {
                                ServiceInfo serviceInfo = serviceEvent.getInfo();
                                Log.i(LOG_TAG_JMDNS,"addServiceListener serviceRemoved "+ serviceInfo.getName());
                                WritableMap responseData = new WritableNativeMap();
                                responseData.putString("name", serviceInfo.getName());
                                sendEvent(RNCKMdnsRemove,responseData);
                            }

                            @Override
                            public void serviceResolved(ServiceEvent serviceEvent) {

                                // Builds the full record for a service whose host, port and
                                // addresses are now known.
                                ServiceInfo serviceInfo = serviceEvent.getInfo();
                                Log.i(LOG_TAG_JMDNS,"========================================== serviceResolved serviceResolved ==========================================" );
                                Log.i(LOG_TAG_JMDNS,"serviceInfo :"+serviceInfo.toString() );
                                WritableMap responseData = new WritableNativeMap();
                                String name = serviceInfo.getName();
                                responseData.putString("name", name);
                                // For example, name "dev" and type "_http._tcp.local." give fullName
                                // "dev._http._tcp.local."; host is the name of the machine serving it.
                                responseData.putString("fullName", serviceInfo.getQualifiedName());
                                // Host name of the machine serving the record, which can differ
                                // from the service name.
                                responseData.putString("host", serviceInfo.getServer());
                                responseData.putInt("port", serviceInfo.getPort());

                                // One string per host address; the array stays empty if none are
                                // known.
                                WritableArray addressesArry=new WritableNativeArray();
                                String[] hostAddresses=  serviceInfo.getHostAddresses();
                                for(int i=0;i<hostAddresses.length;i++){
                                    addressesArry.pushString(hostAddresses[i]);
                                }
                                responseData.putArray("addresses",addressesArry);

                                WritableMap txtMap = new WritableNativeMap();
                                // Each TXT key is paired with its value as a string; with no
                                // properties, txt is an empty map.
                                Enumeration<String> enumeration = serviceInfo.getPropertyNames();
                                while (enumeration.hasMoreElements()) {
                                    String key = enumeration.nextElement();
                                    String value =serviceInfo.getPropertyString(key);
                                    txtMap.putString(key, value);
                                }
                                responseData.putMap("txt", txtMap);
                                sendEvent(RNCKMdnsResolved,responseData);
                            }
                        };
                        // Saved so the next scan can pass it to removeServiceListener.
                        RNReactNativeCkMdnsModule.this.serviceListener = serviceListener;
                        jmdns.addServiceListener(serviceType,serviceListener);

                    } catch (IOException e) {
                        // An IOException from closing or creating JmDNS is reported only as the error
                        // event, with no payload; the multicast lock is released.
                        sendEvent(RNCKMdnsError,null);
                        releaseMulticastLock();
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * The lock is named after this class and is not reference-counted, so a single release frees
     * it however many times acquire ran.
     */
    private void acquireMulticastLock(){
        if( this.mLock == null ) {
            // WIFI_SERVICE is fetched from the application context rather than from an activity.
            WifiManager wm = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mLock = wm.createMulticastLock(this.getClass().getName());
            mLock.setReferenceCounted(false);
            mLock.acquire();
        }
    }
    /**
     * Does nothing when no lock is held; clearing the field lets the next acquire create a fresh
     * lock.
     */
    private void releaseMulticastLock(){
        if( this.mLock != null ) {
            mLock.release();
            mLock = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.releaseMulticastLock();
    }

    /**
     * Emits through RCTDeviceEventEmitter; params is null for the stop and error events.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        if(this.reactContext!=null){
            this.reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
