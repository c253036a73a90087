/*
 * Checks that a CKReactWebViewManager view starts with a RelativeLayout overlay as child 0 and
 * drops it once its own page finishes loading. LoadingWebView replaces Robolectric's WebView
 * shadow so that loadUrl really fetches the URL and then calls the client's onPageFinished. The
 * page is served from a JDK HttpServer on loopback that records each request path. Setting the
 * "source" prop through updateProperties starts the load, and a second view from the same manager
 * shows that removing the overlay affects one view only.
 */
package com.raltalix.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.galrenex.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers the shadow for every test in this class, so each WebView created here loads pages
 * synchronously.
 */
@Config(shadows = CKReactWebViewTest.LoadingWebView.class)
@RunWith(RobolectricTestRunner.class)
public class CKReactWebViewTest {
    /** Robolectric's WebView, with a page load: it fetches the page, then tells the client it has finished. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @RealObject
        private WebView realView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Keeps ShadowWebView's own record of the URL before doing the real fetch.
            super.loadUrl(url);
            // Reads the whole body so the server has handled the request before onPageFinished
            // runs. loadUrl cannot throw checked exceptions, so a failed fetch is rethrown
            // unchecked.
            try (InputStream in = new URL(url).openStream()) {
                in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Uses the client the manager installed on the view, so the manager's page-finished
            // handling runs.
            getWebViewClient().onPageFinished(realView, url);
        }
    }

    private CKReactWebViewManager manager;

    private WebView webView(TestApp app) {
        manager = (CKReactWebViewManager) app.reactContext.getViewManager("CKReactWebView");
        return manager.createView(31, new ThemedReactContext(app.reactContext, app.activity));
    }

    @Test
    public void sourceUrlLoadsThePageAndRemovesTheProgressOverlay() throws Exception {
        TestApp app = TestApp.start();
        List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the URL. A backlog of 0
        // means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on the server's thread, which is why requested is a
        // CopyOnWriteArrayList.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body>help</body></html>".getBytes();
            // Sends the exact body length so the reader in loadUrl knows where the page ends.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            WebView view = webView(app);
            // A second page made by the same manager keeps its own overlay until its page is in.
            WebView other = manager.createView(32, new ThemedReactContext(app.reactContext, app.activity));
            assertTrue(view.getChildAt(0) instanceof RelativeLayout);
            WritableMap source = Arguments.createMap();
            source.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/help.html");
            WritableMap props = Arguments.createMap();
            props.putMap("source", source);
            manager.updateProperties(view, props);
            // The shadow's load is synchronous, so by the time updateProperties returns, the
            // request has been served and the overlay is gone.
            assertEquals(List.of("/help.html"), requested);
            assertEquals(0, view.getChildCount());
            assertEquals(1, other.getChildCount());
        } finally {
            // Stops the server immediately even when an assertion fails, so the port and its
            // threads do not outlive the test.
            server.stop(0);
        }
    }
}
