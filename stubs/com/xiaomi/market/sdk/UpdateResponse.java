// Stand-in for the Xiaomi market SDK's update answer: the version the store lists for the app.
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public String versionName;
    public int versionCode;
    public String path;
    public String updateLog;
}
