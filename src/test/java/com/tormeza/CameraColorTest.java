/*
 * Tests the camera colour picker end to end. launch has CameraFocusModule start
 * CameraShowActivity, and showFrame feeds the preview one NV21 frame built from four coloured
 * quarters. answer hands the activity's result back to the main activity so the JS callback fires.
 * Touches go to the overlay above the preview, and the capture or cancel button closes the screen.
 * NoCamera gives a camera that can't open, and checkPermission is tested apart from the screen,
 * through the main activity's permission request and result.
 */
package com.tormeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.R;
import com.galrenex.TestApp;
import com.tormeza.view.CameraShowActivity;
import com.tormeza.view.SurfacePreView;
import com.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera colour picker as JS uses it: launchCamera and checkPermission of CameraFocusModule.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraColorTest {
    /** A phone whose camera can't be opened (no camera, or no permission). */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        /**
         * Throwing from open is how the activity learns the camera can't be used;
         * cameraThatFailsToOpenToastsAndCloses relies on it.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    // NV21 colours {Y, U, V}: red, blue, grey.
    private static final int[] RED = {76, 85, 255}, BLUE = {29, 255, 107}, GREY = {128, 128, 128};

    /**
     * A field initializer, so JUnit's new instance for each test starts a fresh app.
     */
    private final TestApp app = TestApp.start();
    /**
     * Holds what JS's callback receives; answer checks there is exactly one.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * The request the main activity saw, kept so answer can return the result under it.
     */
    private ShadowActivity.IntentForResult started;

    private CameraFocusModule module() {
        return (CameraFocusModule) app.reactContext.getNativeModule("CameraFocusModule");
    }

    @After
    public void tearDown() {
        // Clears the log module LogUtil holds statically, so it doesn't outlive this test's app.
        LogUtil.setLogModule(null);
    }

    /** JS calls launchCamera: the colour screen starts for result 10005. */
    private ActivityController<CameraShowActivity> launch() {
        module().launchCamera(args -> answers.add(args[0]));
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(10005, started.requestCode);
        // The screen is built from the same intent the module started, so it sees the same extras.
        return Robolectric.buildActivity(CameraShowActivity.class, started.intent);
    }

    /** The surface comes up and the camera delivers a 640x480 frame, one colour per quarter. */
    private void showFrame(CameraShowActivity activity) {
        // Child 0 of layout_frame is the preview; every callback on the shadow's surface holder
        // gets surfaceCreated, as a real surface would trigger.
        SurfacePreView preview = (SurfacePreView) ((FrameLayout) activity.findViewById(R.id.layout_frame)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        int w = 640, h = 480;
        // NV21 holds a full Y plane of w*h bytes, then one interleaved V,U pair per 2x2 block:
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Left half: grey above, red below; right half: blue above, grey below.
                int[] yuv = x < w / 2 ? (y < h / 2 ? GREY : RED) : (y < h / 2 ? BLUE : GREY);
                // Each pair of rows shares a chroma row, and each pair of columns shares a byte
                // pair: x=5, y=3 gives 307200 + 1*640 + 4 = 307844.
                int uv = w * h + (y / 2) * w + (x & ~1);
                nv21[y * w + x] = (byte) yuv[0];
                // NV21 stores V before U, so yuv[2] goes first and yuv[1] second.
                nv21[uv] = (byte) yuv[2];
                nv21[uv + 1] = (byte) yuv[1];
            }
        }
        // The activity's own camera, read by reflection, receives the frame through its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** The screen closes; MainActivity gets its result and answers JS's callback. */
    private ReadableMap answer(CameraShowActivity activity) {
        assertTrue(activity.isFinishing());
        // Passes the screen's result code and intent to the main activity under the started
        // request, which then answers JS's callback.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(1, answers.size());
        return (ReadableMap) answers.get(0);
    }

    private static void assertColour(int r, int g, int b, ReadableMap map) {
        // Each channel may be off by 2, leaving room for rounding in the YUV to RGB step.
        assertEquals(r, map.getInt("colorR"), 2);
        assertEquals(g, map.getInt("colorG"), 2);
        assertEquals(b, map.getInt("colorB"), 2);
    }

    /** Taps (x, y) on a frame's preview and presses capture: the answer JS gets. */
    private ReadableMap pick(float x, float y) {
        CameraShowActivity activity = launch().setup().get();
        showFrame(activity);
        FrameLayout frame = activity.findViewById(R.id.layout_frame);
        // Child 1 of the frame takes the touch; a down and an up at the same point make one tap.
        frame.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        activity.findViewById(R.id.bt_capture).performClick();
        return answer(activity);
    }

    @Test
    public void captureAnswersTheColourAtTheTappedPoint() {
        // The screen is 320x470; its top-left quarter shows the frame's bottom-left (turned 90°).
        assertColour(255, 0, 0, pick(80, 117));
    }

    @Test
    public void tapOutsideTheWindowKeepsTheCentre() {
        // y 520 lies past the bottom of the 470-high screen, so the tap falls outside and the
        // expected answer is pure blue.
        assertColour(0, 0, 255, pick(80, 520));
    }

    @Test
    public void cancelAnswersAnEmptyMap() {
        CameraShowActivity activity = launch().setup().get();
        // Cancel closes without a colour, so the result carries an empty map.
        activity.findViewById(R.id.bt_cancel).performClick();
        assertTrue(answer(activity).toHashMap().isEmpty());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void cameraThatFailsToOpenToastsAndCloses() {
        // Only create runs: the open failure happens there and ends the screen before it is shown.
        CameraShowActivity activity = launch().create().get();
        assertEquals(activity.getString(R.string.no_camera_permission_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(answer(activity).toHashMap().isEmpty());
    }

    @Test
    public void checkPermissionResolvesTrueWhenGranted() {
        // With CAMERA granted, the promise resolves at once and no request is made.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        module().checkPermission("title", "notice", "video", new PromiseImpl(args -> answers.add(args[0]), args -> fail()));
        assertEquals(List.of(true), answers);
    }

    @Test
    public void checkPermissionResolvesFalseWhenDenied() {
        module().checkPermission("title", "notice", "video", new PromiseImpl(args -> answers.add(args[0]), args -> fail()));
        // Without the grant, the module asks through the main activity with request code 10086.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(10086, request.requestCode);
        // The denial is fed back through the main activity, which resolves the promise with false.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
        // The alert's message is the fourth argument of checkPermission.
        assertEquals("video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
