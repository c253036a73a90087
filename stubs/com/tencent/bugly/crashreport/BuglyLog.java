// Stand-in for Bugly's crash log (a crash reporting service): each line goes to the phone's log
// and is kept in the log that the service sends with a crash report.
package com.tencent.bugly.crashreport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BuglyLog {
    private static final List<String> sLines = new ArrayList<>();

    public static synchronized void i(String tag, String log) {
        Log.i(tag, log);
        sLines.add("I/" + tag + ": " + log);
    }

    public static synchronized List<String> getLines() {
        return new ArrayList<>(sLines);
    }
}
