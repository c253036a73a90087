/*
 * Checks app credentials against a remote endpoint off the main thread. check posts the app key,
 * the customer key and the activity's package name as a form body. It then records in a static
 * flag whether the reply body was exactly "ok" and passes a result string to the callback.
 * isEffective reads that flag, so it reflects only the latest check that got HTTP 200, and it
 * stays false until one does.
 */
package com.lib.icare.comm;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class IcareTools {

    /**
     * @param activity 当前的activity
     * @param ak appKey
     * @param ck customerKey
     * @param icareToolsInterface 回调
     */
    public static void check(final Activity activity, final String ak, final String ck, final IcareToolsInterface icareToolsInterface){
        // All work, including the callback, runs on this new thread, so the callback must post to
        // the UI thread itself before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                // Missing arguments end the check with "param(s) error" and send no request; the
                // flag is left as it was.
                if(activity==null || ak==null || ck==null){
                    if(icareToolsInterface!=null){
                        icareToolsInterface.onSurvey("param(s) error");
                    }
                    return;
                }
                String pk = activity.getPackageName();
                try {
                    StringBuffer params = new StringBuffer();
                    params.append("ak=").append(URLEncoder.encode(ak, "UTF-8")).append("&").append("ck=").append(URLEncoder.encode(ck, "UTF-8")).append("&").append("pk=").append(URLEncoder.encode(pk, "UTF-8"));

                    // After URL encoding the parameters are ASCII, so this byte count matches the
                    // Content-Length header set below.
                    byte[] bypes = params.toString().getBytes();

                    URL url = new URL("https://cms.vendor.example/customer/check.html");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "key="+ck);

                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(bypes.length));
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(bypes);
                    os.flush();
                    // Any status other than 200 leaves the flag unchanged and reports the status
                    // code instead of a body.
                    if(conn.getResponseCode() == 200){
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] b = new byte[512];
                        int len;
                        while((len = is.read(b)) != -1){
                            baos.write(b, 0, len);
                        }
                        is.close();
                        baos.close();
                        String response = new String(baos.toByteArray());
                        if("ok".equals(response)){
                            isEffective = true;
                        } else {
                            isEffective = false;
                        }
                        result = response;
                    } else {
                        result = "http response code is "+conn.getResponseCode();
                    }

                } catch (Exception e) {
                    // On any exception the result is the exception message, which may be null.
                    result = e.getMessage();
                }
                if(icareToolsInterface!=null){
                    icareToolsInterface.onSurvey(result);
                }
            }
        }).start();
    }

    private static boolean isEffective = false;

    public static boolean isEffective(){
        return isEffective;
    }

}
