// Stand-in for React Native's ViewManager. The host makes a view with createView, sets JS props
// through updateProperties (each to the @ReactProp setter of that name), sends commands with
// receiveCommand and drops the view with onDropViewInstance, as the real UI manager does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public void updateProperties(T view, ReadableMap props) {
        // Setters are looked up by reflection on each call, not from React Native's cached table
        // of property setters.
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[1];
            Object value;
            String name = prop.name();
            // A null prop is passed on as null, which a primitive setter rejects with
            // IllegalArgumentException; React Native passes the @ReactProp default instead.
            if (props.isNull(name)) value = null;
            else if (type == String.class) value = props.getString(name);
            else if (type == int.class || type == Integer.class) value = props.getInt(name);
            else if (type == double.class || type == Double.class) value = props.getDouble(name);
            else if (type == float.class || type == Float.class) value = (float) props.getDouble(name);
            else if (type == boolean.class || type == Boolean.class) value = props.getBoolean(name);
            else if (type == ReadableArray.class) value = props.getArray(name);
            else value = props.getMap(name);
            try {
                method.invoke(this, view, value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    public void onDropViewInstance(T view) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
