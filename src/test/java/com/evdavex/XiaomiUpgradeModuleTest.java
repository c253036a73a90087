/*
 * Runs XiaomiUpgradeModule's upgrade flow the way JS would, through the native module that the
 * host registered. The update agent publishes a listing for com.zhihuiwu.smart, and a shadowed
 * DownloadManager holds the store download. Every promise appends its resolved value to one shared
 * list, so tests assert by index in call order. Results of clickDialogUpdate are awaited by
 * polling that list's size. tearDown clears the published listing, so each test starts with no
 * update unless it publishes one.
 */
package com.evdavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * XiaomiUpgradeModule's upgrade in region "cn", against the Xiaomi store stand-in, with
 * Robolectric's DownloadManager holding the store's download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XiaomiUpgradeModuleTest.PhoneDownloadManager.class)
public class XiaomiUpgradeModuleTest {
    /** Robolectric's DownloadManager, whose cursor also answers getInt for sizes, as a phone's does. */
    @Implements(DownloadManager.class)
    public static class PhoneDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Wraps the shadow's cursor so that every read is delegated to it unchanged except
            // getInt.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Narrowing cast: a size stored as a long comes back as an int, so the total
                    // of 3 set in the download test reads as 3; values beyond int range would
                    // wrap.
                    return (int) getLong(column);
                }
            };
        }
    }

    private TestApp app;
    private XiaomiUpgradeModule module;
    /**
     * A concurrent list, so await's polling reads and appends from whichever thread settles a
     * promise need no locking.
     */
    private final List<Object> resolved = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // External storage is marked mounted before the app starts, so getExternalFilesDir yields
        // the download directory that the destination check expects.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = TestApp.start();
        module = module();
    }

    @After
    public void tearDown() {
        // publish is static on the agent, so a listing left by one test would otherwise be seen by
        // the next.
        XiaomiUpdateAgent.publish(null, null);
    }

    /** The module the host created, looked up by the name JS uses. */
    private XiaomiUpgradeModule module() {
        return (XiaomiUpgradeModule) app.reactContext.getNativeModule("XiaoEvdaVex");
    }

    @Test
    public void newerStoreVersionIsOfferedDownloadedAndInstalled() throws Exception {
        publish("1.6.0");
        // getUpgradeInfo settles before returning here: index 0 is read straight after the call,
        // with no waiting.
        module.getUpgradeInfo("cn", promise());
        ReadableMap info = (ReadableMap) resolved.get(0);
        assertEquals("20200402", info.getString("localVersionCode"));
        assertEquals("20200501", info.getString("newVersionCode"));
        assertEquals("1.6.0", info.getString("newVersionName"));

        // The first click starts a store download, and exactly one DownloadManager request for the
        // listing's path must exist once it resolves.
        module.clickDialogUpdate(promise());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        await(() -> resolved.size() == 2);
        assertEquals("downloadByXiaomi", resolved.get(1));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(0));
        assertEquals("https://store.example/app-1.6.0.apk", download.getUri().toString());
        // With a total of 3 and 0 bytes so far, the download counts as in progress: a second click
        // and a fresh getUpgradeInfo both answer isDownLoading, and no second request is queued.
        download.setTotalSize(3);
        module.clickDialogUpdate(promise());
        await(() -> resolved.size() == 3);
        assertEquals("isDownLoading", resolved.get(2));
        module.getUpgradeInfo("cn", promise());
        assertEquals("isDownLoading", resolved.get(3));

        File apk = new File(download.getDestination().getPath());
        // The file is named by the package name followed by the listing's version code, inside the
        // app's external Download/updates directory.
        assertEquals(new File(app.activity.getExternalFilesDir("Download/updates"), "com.zhihuiwu.smart20200501"), apk);
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // Bytes so far now equal the total of 3, which the module takes as finished, so the next
        // click installs from the local file instead of downloading again.
        download.setBytesSoFar(3);
        module.clickDialogUpdate(promise());
        await(() -> resolved.size() == 5);
        assertEquals("installFromLocal", resolved.get(4));
        Intent install = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI from the app's file provider, under
        // the updates path and the same file name.
        assertEquals("content://com.zhihuiwu.smart.selfupdate.fileprovider/updates/com.zhihuiwu.smart20200501",
                install.getData().toString());
    }

    @Test
    public void clickUpgradeFindsNoNewerVersionOrNoUpdateAtTheStore() {
        // The listing's code 20200501 is above the local 20200402, yet name 1.5.3 still gets
        // MarketNoNewApp, so the version names decide.
        publish("1.5.3");
        module.clickUpgrade("cn", promise());
        assertEquals("MarketNoNewApp", resolved.get(0));

        publish("2.0");
        module.clickUpgrade("cn", promise());
        assertEquals("2.0", ((ReadableMap) resolved.get(1)).getString("newVersionName"));
        // A repeat click while a newer version is on offer settles nothing: the list stays at two
        // entries.
        module.clickUpgrade("cn", promise());
        assertEquals(2, resolved.size());

        // With no listing at all, getUpgradeInfo answers MarketNoNewApp just as clickUpgrade does.
        XiaomiUpdateAgent.publish(null, null);
        module.getUpgradeInfo("cn", promise());
        assertEquals("MarketNoNewApp", resolved.get(2));
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        // Compared as text, 1.10.0 would sort below 1.5.3, which the test above shows is not
        // newer; compared numerically, 10 exceeds 5 and 6, so this version is offered.
        publish("1.10.0");
        module.getUpgradeInfo("cn", promise());
        assertEquals("1.10.0", ((ReadableMap) resolved.get(0)).getString("newVersionName"));
    }

    @Test
    public void clickUpgradeAnswersAgainAfterTheStoreHadNoUpdate() {
        // Nothing is published here, so both calls must answer; the second shows that an earlier
        // no-update answer does not block the next one.
        module.clickUpgrade("cn", promise());
        module.clickUpgrade("cn", promise());
        assertEquals(List.of("MarketNoNewApp", "MarketNoNewApp"), resolved);
    }

    /** The store lists a newer build of the app under this version name. */
    private void publish(String versionName) {
        UpdateResponse listing = new UpdateResponse();
        listing.versionName = versionName;
        // The version code is the same for every name, so only the name and the path it builds
        // differ between listings.
        listing.versionCode = 20200501;
        listing.path = "https://store.example/app-" + versionName + ".apk";
        listing.updateLog = "fixes";
        XiaomiUpdateAgent.publish("com.zhihuiwu.smart", listing);
    }

    private PromiseImpl promise() {
        // No reject callback is given, so the tests expect only resolutions.
        return new PromiseImpl(args -> resolved.add(args[0]), null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about 5 seconds), and then asserts, so a timeout
        // fails the test instead of hanging it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
