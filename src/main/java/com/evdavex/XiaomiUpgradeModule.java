/*
 * Checks an app store for a newer release of this app and lets the React Native side act on the
 * result. JavaScript calls getUpgradeInfo or clickUpgrade. Region "cn" asks the Xiaomi market SDK,
 * and any other region scrapes the Google Play listing on a background thread, falling back to
 * Xiaomi on any exception. Both paths compare the store's version name with the local one in
 * isNewVersion and resolve the promise with a map or "MarketNoNewApp". The found version and its
 * source stay in fields, so clickDialogUpdate depends on an earlier check when it opens Google
 * Play, installs a cached APK or asks the Xiaomi SDK to download.
 */
package com.evdavex;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galrenex.MainApplication;
import com.espressif.iot.esptouch.util.PathUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;

import common.HLog;

import java.io.File;

import org.jsoup.Jsoup;

@ReactModule(name = XiaomiUpgradeModule.MODULE_NAME)
public class XiaomiUpgradeModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "XiaomiUpgradeModule";

  private static final String CLASS_NAME = "XiaoEvdaVex";

  /**
   * Set only by the Xiaomi path, and there to a fixed address rather than one taken from the SDK
   * response.
   */
  private String mNewApkDownloadUrl;

  private String mNewApkVersionName;

  /**
   * Empty after a Google Play check, so the result map's newVersionCode and the cached APK file
   * name then carry no code.
   */
  private String mNewApkVersionCode;

  /**
   * The version name every store version is compared against; the constructor fixes it.
   */
  private String localVersionName = "";

  private String localVersionCode;

  private String mNewApkUpgradeNote;

  private static final String TAG = XiaomiUpgradeModule.class.getSimpleName();

  private Context mContext;

  //判断点击升级的频率.
  private boolean clickOnceUpgrade = true;

  private int tryRepeat = 1;

  //是否是GooglePlay下载
  private boolean isGooglePlaySupport;

  //是否在升级
  private boolean isDownloading;

  /**
   * The context is kept for system services and for starting activities outside an activity.
   */
  public XiaomiUpgradeModule(ReactApplicationContext reactContext) {
    super(reactContext);
        localVersionName = "1.5.3";
    localVersionCode = String.valueOf(20200402);
    this.mContext = reactContext;
  }

  /*
  检查应用市场是否有新的版本。
   */
  @ReactMethod
  public void getUpgradeInfo(String region, Promise promise) {
    Log.i(TAG, "getUpgradeInfo");

    // After the user cancelled an upgrade, no newer version is offered.
    if (MainApplication.getInstance().hasCancelUpgrade) {
      HLog.i(TAG, "user has cancel upgrade");
      promise.resolve("MarketNoNewApp");
      return;
    }

    // isDownloading is refreshed only by getAppNameFromDownloadManager, which runs in
    // clickDialogUpdate, so it stays false until the first dialog click.
    if (isDownloading) {
      promise.resolve("isDownLoading");
      return;
    }

    // Any region other than "cn", null included, takes the Google Play path.
    if ("cn".equals(region)) {
      checkXiaomiUpgrade(promise);
    } else {
      checkGooglePlayUpgrade(promise);
    }

  }

  /*
  用户主动点击升级,inCnOrEn
   */
  @ReactMethod
  public void clickUpgrade(String inCnOrEn, Promise promise) {
    Log.i(TAG, "用户中心页面点击升级 region:" + inCnOrEn);
    if (TextUtils.isEmpty(inCnOrEn)) {
      Log.i(TAG, "region is null");
    } else {
      // A click while the flag is cleared returns without settling its promise.
      if (!clickOnceUpgrade) {
        Log.i(TAG, "频繁点击升级");
        return;
      }
      // Cleared before the check and set back only when no newer version is found, so after a
      // newer one is found, later clicks are ignored.
      clickOnceUpgrade = false;
      if ("cn".equals(inCnOrEn)) {
        Log.i(TAG, "cn区域执行小米升级");
        checkXiaomiUpgrade(promise);
      } else {
        Log.i(TAG, "非cn区域执行googlePlay升级");
        checkGooglePlayUpgrade(promise);
      }
    }
  }

  private void checkGooglePlayUpgrade(Promise promise) {
    // Set before the thread starts so a later dialog click goes to Google Play; only a Xiaomi
    // callback with status 0 sets it back to false.
    isGooglePlaySupport = true;
    // Jsoup blocks on the network, so the fetch runs off the calling thread and the promise is
    // settled from that thread.
    new Thread(new Runnable() {
      @Override public void run() {
        requestGooglePlayApi(promise);
      }
    }).start();
  }

  private void requestGooglePlayApi(Promise promise) {
    try {
      mNewApkVersionName = "";
      String url = "https://play.google.com/store/apps/details?id=com.zhihuiwu.smart";
      Log.i(TAG, "google store App url:" + url);
      // Waits up to 30 seconds for the listing page and takes the text of the fourth matched entry
      // (index 3); fewer matches throw and lead to the Xiaomi fallback.
      mNewApkVersionName = Jsoup.connect(url).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get().select("div[class=xyOfqd]").select("div[class=hAyfc]").get(3).select("span[class=htlgb]").text();
      Log.i(TAG, "GooglePlay CurrentVersion:" + mNewApkVersionName);
      mNewApkVersionCode = "";
      // Keeps only the text before the first space, so "1.6.0 x" becomes "1.6.0".
      mNewApkVersionName = mNewApkVersionName.split(" ")[0];
      Log.i(TAG, "GooglePlay translate Version:" + mNewApkVersionName);
      resolvePromise(promise, isNewVersion(mNewApkVersionName, localVersionName));
    } catch (Exception e) {
      // Network errors, an unexpected page and a non-numeric version all end here and retry
      // through the Xiaomi SDK.
      Log.i(TAG, "异常走小米升级");
      checkXiaomiUpgrade(promise);
    }
  }

  private void checkXiaomiUpgrade(Promise promise) {
    Log.i(TAG, "checkXiaomiUpgrade");
    // With the popup off, the SDK reports only through the listener below, which each call
    // replaces.
    XiaomiUpdateAgent.setUpdateAutoPopup(false);
    XiaomiUpdateAgent.setUpdateListener(new XiaomiUpdateListener() {
      @Override
      public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse) {
        Log.i(TAG,
            "upgradeStatus:" + updateStatus + " ,upgradeResponse:" + updateResponse.versionName
                + " ," + updateResponse.versionCode + " ," + updateResponse.path + " ,"
                + updateResponse.updateLog);
        //0：有更新，1：无更新
        switch (updateStatus) {
          // Status 0 means a newer release is listed; the release notes are stored with the
          // version.
          case 0:
            mNewApkDownloadUrl = "http://app.mi.com/download/119468";
            mNewApkVersionName = updateResponse.versionName;
            mNewApkVersionCode = String.valueOf(updateResponse.versionCode);
            mNewApkUpgradeNote = updateResponse.updateLog;

            Log.i(TAG,
                "xiaomi callback versionName:" + mNewApkVersionName + " ,versionCode:" + mNewApkVersionCode);
            // Sends the next dialog click down the Xiaomi branch, even after a Google Play
            // fallback.
            isGooglePlaySupport = false;
            boolean hasNewApp = false;
            try {
              // A version name with non-numeric parts throws, leaving hasNewApp false and
              // resolving "MarketNoNewApp".
              hasNewApp = isNewVersion(mNewApkVersionName, localVersionName);
            } catch (Exception e) {
              Log.i(TAG, "小米应用商店检测升级异常111");
            }
            resolvePromise(promise, hasNewApp);
            break;
          // Status 1 re-enables clickUpgrade; any other status leaves the promise unsettled and
          // the click flag cleared.
          case 1:
            mNewApkDownloadUrl = "";
            mNewApkVersionName = "";
            mNewApkUpgradeNote = "";
            promise.resolve("MarketNoNewApp");
            clickOnceUpgrade = true;
            break;
        }
      }
    });
    // Starts the check; the result arrives in onUpdateReturned above.
    XiaomiUpdateAgent.update(MainApplication.getInstance().mMainActivity);
  }

  /**
   * 是否有新的版本
   */
  private boolean isNewVersion(String dataNewVesrion, String localVersion) {
    // Every dot-separated part must be digits; anything else makes Integer.valueOf throw, which
    // callers treat as no new version (Xiaomi path) or as a reason to fall back (Google Play path).
    String[] newParts = dataNewVesrion.trim().split("\\.");
    String[] localParts = localVersion.trim().split("\\.");

    // Parts compare as numbers from the left, a missing part counting as 0: "1.10.0" is newer
    // than "1.5.3".
    for (int i = 0; i < Math.max(newParts.length, localParts.length); i++) {
      // An empty part, as in "1..2", also makes Integer.valueOf throw.
      int intNewVersion = i < newParts.length ? Integer.valueOf(newParts[i]) : 0;
      int intCurrentVersion = i < localParts.length ? Integer.valueOf(localParts[i]) : 0;
      Log.i(TAG, "intNewVersion:" + intNewVersion + " ,intCurrentVersion:" + intCurrentVersion);
      if (intNewVersion != intCurrentVersion) {
        return intNewVersion > intCurrentVersion;
      }
    }
    // All parts equal means not newer, so "1.5" against "1.5.0" returns false.
    return false;
  }

  /**
   * Resolves a map with the local code and the new code and name when newer, or "MarketNoNewApp"
   * otherwise.
   */
  private void resolvePromise(Promise promise, boolean hasNewApp) {
    if (hasNewApp) {
      //OutServer版本名大于本地版本名
      Log.i(TAG, "outServer APk versionName bigger than localVersionName");
      WritableMap map = Arguments.createMap();
      map.putString("localVersionCode", localVersionCode);
      map.putString("newVersionCode", mNewApkVersionCode);
      map.putString("newVersionName", mNewApkVersionName);
      Log.i(TAG, "map info:" + map);
      promise.resolve(map);
    } else {
      //OutServer版本名小于等于本地的版本名
      HLog.i(TAG, "outServer APk versionName Smaller than localVersionName");
      promise.resolve("MarketNoNewApp");
      // Only the no-update outcome re-enables clickUpgrade.
      clickOnceUpgrade = true;
    }
  }

  /*
  在点击drawer弹出框里面的去升级。
   */
  @ReactMethod
  public void clickDialogUpdate(Promise promise) {
    // Refreshes isDownloading before either branch reads it.
    getAppNameFromDownloadManager();
    // With no earlier check this flag is false, so the Xiaomi branch runs.
    if (isGooglePlaySupport) {
      HLog.i(TAG, "click upgrade to GooglePlay");
      if (isDownloading) {
        promise.resolve("isDownLoading");
        return;
      }
      if (hasInstallGooglePlay()) {
        intentToGooglePlay();
        promise.resolve("intentToGooglePlay");
      } else {
        promise.resolve("unInstallGooglePlay");
      }
    } else {
      HLog.i(TAG, "click upgrade to XiaomiUpdate");
      new Thread(new Runnable() {
        @Override
        public void run() {
          if (isDownloading) {
            promise.resolve("isDownLoading");
            return;
          }
          try {
            // APKs are cached in the app's private external downloads folder under "updates",
            // named by package id plus new version code.
            String updatePath = PathUtil.getExStoragePrivateFilesDir(
                Environment.DIRECTORY_DOWNLOADS + File.separator + "updates");
            String apkName = "com.zhihuiwu.smart" + mNewApkVersionCode;
            File currentApk = new File(updatePath + File.separator + apkName);
            // A file already downloaded for this version code is installed directly instead of
            // being fetched again.
            if (currentApk.exists() && currentApk.isFile()) {
              HLog.i(TAG, "install from local");
              installApk(mContext, currentApk);
              promise.resolve("installFromLocal");
            } else {
              HLog.i(TAG, "download by xiaomi sdk");
              // Hands the download of the found update to the Xiaomi SDK; the promise only reports
              // that it was started.
              XiaomiUpdateAgent.arrange();
              promise.resolve("downloadByXiaomi");
            }
          } catch (Exception e) {
            HLog.e(TAG, e);
            promise.reject(e);
          }
        }
      }).start();
    }
  }

  private void installApk(Context context, File file) {
    //文件作为数据源
    Uri data;
    // From Android N on, file URIs cannot be passed to other apps, so a content URI comes from the
    // FileProvider, whose authority must match the manifest entry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      data = FileProvider.getUriForFile(context, "com.zhihuiwu.smart.selfupdate.fileprovider", file);
    } else {
      data = Uri.fromFile(file);
    }
    String type = "application/vnd.android.package-archive";
    Intent intent = new Intent(Intent.ACTION_VIEW);
    //设置选取
    intent.setDataAndType(data, type);
    // NEW_TASK is needed because the context here is not an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * 根据DownloadManager的第一条下载记录判断是否正在下载安装包。
   */
  public void getAppNameFromDownloadManager() {
    // Reads only the first row of an unfiltered query. For example, a total of 1000 bytes with 400
    // done gives progress 1, meaning still downloading, while an unknown total of -1 gives 0.
    String filePath = "";
    DownloadManager.Query query = new DownloadManager.Query();
    DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    Cursor cursor = dm.query(query);
    // With a null cursor or no rows, isDownloading keeps its previous value.
    if (cursor != null) {
      if (cursor.moveToNext()) {
        // On newer releases the local filename column cannot be read, so the path is taken from
        // the local URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
          String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
          if (uriString != null) {
            filePath = Uri.parse(uriString).getPath();
          } else {
            filePath = "";
          }
        } else {
          filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        }
        int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        int currentColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int totalSize = cursor.getInt(totalColumn);
        int currentSize = cursor.getInt(currentColumn);
        int progress = totalSize - currentSize > 0 ? 1 : 0;//1表示尚未下载完成
        HLog.d(TAG, "download file:" + filePath + " ,totalSize:" + totalSize + " ,completeSize:" + currentSize);
        // Only a file named for the current new version code counts; all other rows clear
        // isDownloading.
        if (!TextUtils.isEmpty(filePath)
            && filePath.endsWith("com.zhihuiwu.smart" + mNewApkVersionCode)
            && progress != 0) {
          HLog.i(TAG, "downloading");
          isDownloading = true;
          cursor.close();
          return;
        } else if (!TextUtils.isEmpty(filePath)
            && filePath.endsWith("com.zhihuiwu.smart" + mNewApkVersionCode)
            && progress == 0) {
          HLog.i(TAG, "already down");
          isDownloading = false;
          cursor.close();
          return;
        } else {
          HLog.i(TAG, "already down other");
          isDownloading = false;
          cursor.close();
          return;
        }
      }
      cursor.close();
    }
  }

  /**
   * 判断是否安装GooglePlay
   */
  public boolean hasInstallGooglePlay() {
    // getPackageInfo throws when the Play Store package is absent; the catch leaves packageInfo
    // null, so the result is false.
    PackageInfo packageInfo = null;
    try {
      packageInfo =
          MainApplication.getInstance().getPackageManager().getPackageInfo("com.android.vending", 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (packageInfo == null) {
      HLog.i(TAG, "not installed google play");
      return false;
    } else {
      HLog.i(TAG, "has installed google play");
      return true;
    }
  }

  /**
   * 跳转到GooglePlay
   */
  public void intentToGooglePlay() {
    try {
      if (TextUtils.isEmpty("com.zhihuiwu.smart")) {
        return;
      }
      // A market URI pinned to the Play Store package opens the listing there without an app
      // chooser.
      Uri uri = Uri.parse("market://details?id=com.zhihuiwu.smart");
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      if (!TextUtils.isEmpty("com.android.vending")) {
        intent.setPackage("com.android.vending");
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
    } catch (Exception exception) {
      HLog.i(TAG, "not install GooglePlay should alert user");
      HLog.e(TAG, exception);
    }
  }

  /**
   * JavaScript looks this module up under the name returned here.
   */
  @Override public String getName() {
    return CLASS_NAME;
  }
}
