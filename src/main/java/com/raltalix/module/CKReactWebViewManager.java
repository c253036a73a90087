/*
 * Provides the native web view component registered as "CKReactWebView". createViewInstance builds
 * a WebView with JavaScript, DOM storage, zoom and caching enabled, lays a centered progress
 * spinner over it, and installs a client that keeps link navigation inside the view and removes
 * the spinner once a page finishes. The "source" prop then loads its url into that view. The
 * manager keeps the most recently created WebView and overlay in its fields.
 */
package com.raltalix.module;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;

public class CKReactWebViewManager extends SimpleViewManager<WebView> {

    public static final String REACT_CLASS = "CKReactWebView";
    private String _url;
    private WebView webView;
    private RelativeLayout mRelativeLayout;

    //必须要重写
    @Override
    protected WebView createViewInstance(ThemedReactContext context) {
        // React Native calls this once per component instance; all setup lives in initWebView, so
        // the view it returns already has its settings, clients and loading overlay.
        return initWebView(context);
    }

    public WebView initWebView(ThemedReactContext context) {

        this.webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setAppCacheEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 8388608 bytes is 8 × 1024 × 1024, an 8 MiB limit on the app cache enabled above.
        settings.setAppCacheMaxSize(8388608);
        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(true);
        settings.setBlockNetworkImage(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDisplayZoomControls(false);
        // getDir returns the app-private "cache" directory, creating it if absent, and its path
        // becomes the WebView database location.
        settings.setDatabasePath(context.getDir("cache", Context.MODE_PRIVATE).getPath());
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A text zoom of 100 keeps page text at 100 percent of the size the page sets.
        settings.setTextZoom(100);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            // Loading the url in the same view and returning true keeps every link navigation
            // inside this WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView webView, String url) {
                Log.i("'setSource'", "onPageFinished .... ");
                // The overlay is found by the "loading" tag set on the RelativeLayout below; it is
                // added only once in initWebView, so after the first finished page no spinner
                // shows for later loads.
                webView.removeView(webView.findViewWithTag("loading"));
                super.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.i("onReceivedError", error.toString());
                super.onReceivedError(view, request, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Software layering turns off hardware acceleration for this one view.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The version check guards a static method that exists only from API 19; from there
            // on, page contents can be inspected with desktop developer tools.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mRelativeLayout = new RelativeLayout(context);
        mRelativeLayout.setTag("loading");
        RelativeLayout.LayoutParams mRelativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(mRelativeParams);
        ProgressBar mProgressBar = new ProgressBar(context);
        // LayoutParams takes raw pixels, so the 180 by 180 spinner shows at a different physical
        // size on screens of different density.
        RelativeLayout.LayoutParams mContentParams = new RelativeLayout.LayoutParams(180, 180);
        mContentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(mContentParams);
        mRelativeLayout.addView(mProgressBar);
        this.webView.addView(mRelativeLayout);

        return this.webView;
    }

    @ReactProp(name = "source")
    public void setSource(WebView view, ReadableMap source) {
        // Only the "url" key of the source object is read; any other keys in the prop are ignored.
        HashMap<String, Object> map = source.toHashMap();
        String url = (String) map.get("url");
        Log.i("setSource ", "url:" + url);
        view.loadUrl(url);
    }


    @Override
    public String getName() {
        return REACT_CLASS;

    }
}
