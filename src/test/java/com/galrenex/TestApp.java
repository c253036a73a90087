package com.galrenex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (MainApplication, then MainActivity) and listens to what the
 * native side sends to JS.
 */
public class TestApp {
    /** One event JS received: viewTag is -1 for device events. */
    public static class Event {
        public final int viewTag;
        public final String name;
        public final Object data;

        Event(int viewTag, String name, Object data) {
            this.viewTag = viewTag;
            this.name = name;
            this.data = data;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ReactApplicationContext reactContext;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private TestApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.reactContext = (ReactApplicationContext) MainApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        reactContext.addJSEventListener((viewTag, name, data) -> events.add(new Event(viewTag, name, data)));
        // On a phone getRunningTasks always holds the app's own task; Robolectric's list starts empty.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MainActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    public static TestApp start() {
        return new TestApp(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Runs the main looper until done holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The events JS received under this name, oldest first. */
    public List<Event> events(String name) {
        List<Event> found = new ArrayList<>();
        synchronized (events) {
            for (Event e : events) {
                if (e.name.equals(name)) {
                    found.add(e);
                }
            }
        }
        return found;
    }
}
