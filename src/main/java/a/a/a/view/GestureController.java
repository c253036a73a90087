/*
 * Turns raw touch events into callbacks on one GestureCallback by feeding each event to a
 * GestureDetector and a ScaleGestureDetector. The two private listeners translate detector events
 * into the callback's suffixed methods and pass plain coordinates instead of MotionEvents. Scroll
 * and fling are forwarded only for one-finger gestures, which keeps two-finger movement for
 * scaling. The owner must route every touch event of the view through onTouchEvent, or the
 * detectors lose track of gestures.
 */
package a.a.a.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

public class GestureController {

    /**
     * Return values are handed back to the Android detectors, so they decide whether a gesture
     * counts as consumed.
     */
    public static interface GestureCallback {
        boolean onScaleBegin2(float xfocus, float yfocus);
        boolean onScale2(float xfocus, float yfocus, float scaleFactor);
        void onScaleEnd2();

        boolean onFling2(float vx, float vy, float x, float y);
        boolean onDoubleTap2(float x, float y);
        boolean onScroll2(float dx, float dy, float x, float y);
        boolean onSingleTapConfirmed2(float x, float y);

        /**
         * Fires on the final pointer lift of every gesture, whether or not any other callback ran.
         */
        void onUp();
    }

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private GestureCallback callback;

    /**
     * ViewConfiguration supplies density-scaled thresholds, so the fling cutoff in onFling matches
     * the device's screen.
     */
    public GestureController(Context context, GestureCallback callback) {
        this.viewConfiguration = ViewConfiguration.get(context);
        this.touchSlop = this.viewConfiguration.getScaledTouchSlop();
        this.minFlingVelocity = this.viewConfiguration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = this.viewConfiguration.getScaledMaximumFlingVelocity();
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureListener(), null, true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

    }

    /**
     * Both detectors see every event, and on a lift the detectors have already reported before
     * onUp runs.
     */
    public void onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        int action = event.getAction();
        // Masking removes the pointer-index bits, so the comparison holds whichever pointer the
        // event belongs to.
        int maskedAction = action & MotionEvent.ACTION_MASK;
        if (maskedAction == MotionEvent.ACTION_UP) {
            callback.onUp();
        }
    }

    /**
     * Only minFlingVelocity is read by the shown listeners.
     */
    int maxFlingVelocity, minFlingVelocity, touchSlop;
    private ViewConfiguration viewConfiguration;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // A fling is reported only when the gesture began and ended with one pointer.
            if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                float vx = Math.abs(velocityX);
                // Only horizontal speed is tested: with a minimum of 50, velocityX -2000 passes,
                // but a purely vertical fling with velocityX 0 falls through and returns true.
                if (vx > minFlingVelocity) {
                    // Coordinates are those of the gesture's down event, not where the finger left
                    // the screen.
                    return callback.onFling2(velocityX, velocityY, e1.getX(), e1.getY());
                }
            }
            return true;

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return callback.onDoubleTap2(e.getX(), e.getY());
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return callback.onSingleTapConfirmed2(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // distanceX and distanceY follow the Android rule of previous position minus current,
            // so dragging right yields negative values.
            if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1){
                return callback.onScroll2(distanceX, distanceY, e1.getX(), e1.getY());
            }
            return true;
        }

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return callback.onScaleBegin2(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            callback.onScaleEnd2();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            return callback.onScale2(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        }
    }

    /**
     * Supplies defaults for three methods: scale begin returns true so the detector goes on to
     * report the gesture, and double tap returns false. Subclasses still implement the rest.
     */
    public static abstract class NoOpGestureCallback implements GestureCallback {
        @Override
        public boolean onScaleBegin2(float xfocus, float yfocus) {
            return true;
        }

        @Override
        public void onScaleEnd2() {
        }

        @Override
        public boolean onDoubleTap2(float x, float y) {
            return false;
        }
    }

}
