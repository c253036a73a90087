// Stand-in for React Native's bridge: ReactContext. The host (ReactInstanceManager) fills it with
// the packages' native modules and view managers and the current activity; JS modules asked for
// with getJSModule deliver their calls to the listeners registered here, which is where the JS side
// (and a test) hears events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** What JS hears: a device event has viewTag -1, a view event the id of its view. */
    public interface JSEventListener {
        void onEvent(int viewTag, String eventName, Object data);
    }

    static class Registry {
        final Map<String, NativeModule> modules = new LinkedHashMap<>();
        final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
        final List<JSEventListener> listeners = new CopyOnWriteArrayList<>();
        Activity currentActivity;
    }

    final Registry mRegistry;

    public ReactContext(Context base) {
        this(base, new Registry());
    }

    /** A context on another base (a themed activity) that shares the modules and listeners of shared. */
    protected ReactContext(Context base, ReactContext shared) {
        this(base, shared.mRegistry);
    }

    private ReactContext(Context base, Registry registry) {
        super(base);
        mRegistry = registry;
    }

    public Activity getCurrentActivity() {
        return mRegistry.currentActivity;
    }

    /** Starts the activity from the current activity, whose onActivityResult gets the answer. */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }

    public void setCurrentActivity(Activity activity) {
        mRegistry.currentActivity = activity;
    }

    /**
     * As the real bridge does when it lists a module's methods for JS, refuses a module with two
     * @ReactMethods of one name: JS calls a method by its name alone, so an overload can't be told apart.
     */
    public void registerNativeModule(NativeModule module) {
        Set<String> methodNames = new HashSet<>();
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class) && !methodNames.add(method.getName())) {
                throw new IllegalArgumentException("Java Module " + module.getName() + " method name already registered: " + method.getName());
            }
        }
        mRegistry.modules.put(module.getName(), module);
    }

    public void registerViewManager(ViewManager manager) {
        mRegistry.viewManagers.put(manager.getName(), manager);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mRegistry.modules.values()) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        return mRegistry.modules.get(moduleName);
    }

    public Collection<NativeModule> getNativeModules() {
        return mRegistry.modules.values();
    }

    public ViewManager getViewManager(String name) {
        return mRegistry.viewManagers.get(name);
    }

    public Collection<ViewManager> getViewManagers() {
        return mRegistry.viewManagers.values();
    }

    public void addJSEventListener(JSEventListener listener) {
        mRegistry.listeners.add(listener);
    }

    private void deliver(int viewTag, String eventName, Object data) {
        for (JSEventListener listener : new ArrayList<>(mRegistry.listeners)) {
            listener.onEvent(viewTag, eventName, data);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == RCTEventEmitter.class) {
            return (T) (RCTEventEmitter) (viewTag, eventName, event) -> deliver(viewTag, eventName, event);
        }
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> deliver(-1, eventName, data);
        }
        throw new IllegalArgumentException("no JS module " + jsInterface.getName());
    }
}
