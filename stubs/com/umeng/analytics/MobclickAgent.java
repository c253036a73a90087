// Stand-in for Umeng analytics (a cloud service): MobclickAgent keeps the events it is given, in
// order, where the cloud would receive them.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final List<Map<String, Object>> sEvents = new ArrayList<>();

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Map<String, Object> event = new HashMap<>(map);
        event.put("eventId", eventId);
        sEvents.add(event);
    }

    public static List<Map<String, Object>> getEvents() {
        return sEvents;
    }
}
