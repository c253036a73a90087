// Stand-in for the IR code cloud SDK: an air conditioner driven through its remote's keys. The
// remote has "on" and "off" and one state key per setting combination it can send
// (mode_speed_temp_windUp_windLeft); the state starts off, at the state key of lowest order. A
// setting steps to the next (or, forward, the previous) value that the remote has a key for with
// the other settings kept; modes, speeds and winds wrap around, the temperature stops at its ends.
package com.yaokan.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AirEvent {
    private final HashMap<String, KeyCode> rcCommand;
    private final List<List<String>> values = new ArrayList<>();
    private String[] curr;
    private boolean off = true;

    public AirEvent(HashMap<String, KeyCode> rcCommand) {
        this.rcCommand = rcCommand;
        for (int i = 0; i < AirConCatogery.Power.ordinal(); i++) {
            values.add(new ArrayList<>());
        }
        List<String> keys = new ArrayList<>(rcCommand.keySet());
        keys.sort((a, b) -> rcCommand.get(a).getOrder() - rcCommand.get(b).getOrder());
        for (String key : keys) {
            String[] parts = key.split("_");
            if (parts.length != values.size()) {
                continue;
            }
            if (curr == null) {
                curr = parts;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!values.get(i).contains(parts[i])) {
                    values.get(i).add(parts[i]);
                }
            }
        }
    }

    public boolean isOff() {
        return off;
    }

    public AirStatus getCurrStatus() {
        return curr == null ? null : new AirStatus(curr);
    }

    public KeyCode getNextValueByCatogery(AirConCatogery catogery) {
        return step(catogery, 1);
    }

    public KeyCode getForwardValueByCatogery(AirConCatogery catogery) {
        return step(catogery, -1);
    }

    private KeyCode step(AirConCatogery catogery, int direction) {
        if (catogery == AirConCatogery.Power) {
            off = !off;
            return rcCommand.get(off ? "off" : "on");
        }
        if (curr == null) {
            return null;
        }
        int i = catogery.ordinal();
        List<String> list = values.get(i);
        int n = list.size();
        int at = list.indexOf(curr[i]);
        for (int k = 1; k < n; k++) {
            int j = at + direction * k;
            if (catogery == AirConCatogery.Temp && (j < 0 || j >= n)) {
                return null;
            }
            String[] next = curr.clone();
            next[i] = list.get(((j % n) + n) % n);
            KeyCode code = rcCommand.get(String.join("_", next));
            if (code != null) {
                curr = next;
                off = false;
                return code;
            }
        }
        return null;
    }
}
