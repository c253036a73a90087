/*
 * Runs the scanner view manager end to end under Robolectric. A view is created through the
 * registered manager and its preview surface is reported as created. The shadow camera then feeds
 * preview frames, and their decoded text reaches JS as onBarCodeRead events. The status strings
 * 40031 and 40032 come through the same event, so barCodesRead lists them together with decoded
 * text. The camera is read from the view's private mCamera field, and commands and props go
 * through the manager.
 */
package com.belnelor.RCTCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.galrenex.TestApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.scanner.ScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {
    /**
     * View tag passed to createView; every onBarCodeRead event must carry it.
     */
    private static final int TAG = 21;
    private TestApp app;
    private QRScannerManager manager;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    private ScannerView scannerView() {
        // Kept in a field because appStatus and the drop test need the same manager later.
        manager = (QRScannerManager) app.reactContext.getViewManager("ScannerView");
        return manager.createView(TAG, new ThemedReactContext(app.reactContext, app.activity));
    }

    /** The view shows on screen: its preview surface is created, as the phone does when it is laid out. */
    private ScannerView shownScanner(boolean cameraAllowed) {
        if (cameraAllowed) {
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ScannerView view = scannerView();
        // Robolectric never creates the surface on its own, so each registered callback is told
        // that it was; the idle after this runs the camera opening and events posted from it.
        for (SurfaceHolder.Callback callback : shadowOf(view.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.mSurfaceView.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private List<String> barCodesRead() {
        List<String> data = new ArrayList<>();
        for (TestApp.Event event : app.events("onBarCodeRead")) {
            assertEquals(TAG, event.viewTag);
            data.add(((WritableMap) event.data).getString("data"));
        }
        return data;
    }

    private static Camera camera(ScannerView view) {
        // Read by reflection; null while no camera is open.
        return ReflectionHelpers.getField(view, "mCamera");
    }

    private void appStatus(ScannerView view, boolean active) {
        WritableArray args = Arguments.createArray();
        args.pushBoolean(active);
        // The command id comes from the manager's own commands map, and the boolean is its only
        // argument.
        manager.receiveCommand(view, manager.getCommandsMap().get("app_status"), args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readyCameraTellsJs40032() {
        ScannerView view = shownScanner(true);
        // Exactly one status event so far, with no decode.
        assertEquals(List.of("40032"), barCodesRead());
        assertTrue(shadowOf(camera(view)).isPreviewing());
    }

    @Test
    public void withoutCameraPermissionTellsJs40031() {
        ScannerView view = shownScanner(false);
        // Without the permission the event carries 40031 and no camera is ever opened.
        assertEquals(List.of("40031"), barCodesRead());
        assertNull(camera(view));
    }

    @Test
    public void previewFrameWithQrCodeSendsItsText() throws Exception {
        ScannerView view = shownScanner(true);
        Camera camera = camera(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width*height luminance bytes plus half that again for chroma; for
        // example, a 640x480 preview needs 460800 bytes.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        // 128 everywhere is flat grey with no code in it.
        Arrays.fill(blank, (byte) 128);
        shadowOf(camera).invokePreviewCallback(blank); // no code in it: nothing read, the next frame is decoded
        // NV21: the luminance plane first, black where the code has a module
        BitMatrix code = new QRCodeWriter().encode("ABCDEF-123456", BarcodeFormat.QR_CODE, size.width, size.height);
        // The chroma bytes keep the grey from blank, so only the luminance carries the code.
        byte[] frame = blank.clone();
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Only the second frame adds text, after the ready status.
        assertEquals(List.of("40032", "ABCDEF-123456"), barCodesRead());
    }

    @Test
    public void bottomTextPropShowsInTheView() {
        ScannerView view = scannerView();
        WritableMap props = Arguments.createMap();
        props.putString("bottomText", "将二维码放入框内");
        manager.updateProperties(view, props);
        TextView text = null;
        // The label is found by type rather than by position, and the last TextView child wins.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextView) {
                text = (TextView) view.getChildAt(i);
            }
        }
        assertEquals("将二维码放入框内", text.getText().toString());
    }

    @Test
    public void appStatusPausesAndResumesTheCamera() {
        ScannerView view = shownScanner(true);
        Camera first = camera(view);
        // Pausing releases that camera and hides the surface.
        appStatus(view, false);
        assertTrue(shadowOf(first).isReleased());
        assertEquals(View.GONE, view.mSurfaceView.getVisibility());
        appStatus(view, true);
        assertEquals(View.VISIBLE, view.mSurfaceView.getVisibility());
        // Resuming shows the surface again with a new camera that previews, and the ready status
        // is sent a second time.
        assertNotSame(first, camera(view));
        assertTrue(shadowOf(camera(view)).isPreviewing());
        assertEquals(List.of("40032", "40032"), barCodesRead());
    }

    @Test
    public void droppingTheViewReleasesTheCamera() {
        ScannerView view = shownScanner(true);
        Camera camera = camera(view);
        // Dropping the view must release the camera it held.
        manager.onDropViewInstance(view);
        assertTrue(shadowOf(camera).isReleased());
    }
}
