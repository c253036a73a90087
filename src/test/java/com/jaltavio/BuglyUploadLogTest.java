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

    /** The module as the host will hold it (BusinessReactPackage is not registered yet). */
    private BuglyUploadLog module() {
        return new BuglyUploadLog(app.reactContext);
    }

    @Test
    public void jsLogReachesTheCrashLog() {
        app = TestApp.start();
        module().buglyLog("pairing step 3 failed");
        assertTrue(BuglyLog.getLines().contains("I/BuglyLog: pairing step 3 failed"));
    }
}
