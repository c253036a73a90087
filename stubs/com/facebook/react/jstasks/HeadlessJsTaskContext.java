// Stand-in for React Native's HeadlessJsTaskContext: starts headless tasks in a React context.
// No JS engine runs here, so each started task is kept (name, data, timeout) where JS would run it.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class HeadlessJsTaskContext {
    private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();
    private final List<HeadlessJsTaskConfig> mStartedTasks = new ArrayList<>();

    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        HeadlessJsTaskContext taskContext = INSTANCES.get(context);
        if (taskContext == null) {
            taskContext = new HeadlessJsTaskContext();
            INSTANCES.put(context, taskContext);
        }
        return taskContext;
    }

    /** Returns the task's id, counted from 1. */
    public synchronized int startTask(HeadlessJsTaskConfig taskConfig) {
        mStartedTasks.add(taskConfig);
        return mStartedTasks.size();
    }

    public synchronized List<HeadlessJsTaskConfig> getStartedTasks() {
        return new ArrayList<>(mStartedTasks);
    }
}
