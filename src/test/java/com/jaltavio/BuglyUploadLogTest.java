package com.jaltavio;

import static org.junit.Assert.assertTrue;

import com.galrenex.TestApp;
import com.tencent.bugly.crashreport.BuglyLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BuglyUploadLog: what JS logs reaches the crash log that Bugly sends with a crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class BuglyUploadLogTest {
    private TestApp app;

    /** The module the host created, looked up by the name JS uses. */
    private BuglyUploadLog module() {
        return (BuglyUploadLog) app.reactContext.getNativeModule("BuglyLog");
    }

    @Test
    public void jsLogReachesTheCrashLog() {
        app = TestApp.start();
        module().buglyLog("pairing step 3 failed");
        assertTrue(BuglyLog.getLines().contains("I/BuglyLog: pairing step 3 failed"));
    }
}
