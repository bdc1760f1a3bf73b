/*
 * Hosts the sketch editor's OpenGL surface, drives the native FormItCore engine through each frame
 * and routes touch input to an ISketchEditorGestureListener. Construction queues native app
 * initialisation onto the render thread. Each frame runs the native tick, prepare, render and
 * post-render steps in that order unless rendering is paused. A capture request stored by
 * setCaptureNextFrame is filled in onDrawFrame by reading back the framebuffer into a Bitmap.
 * Touch events pass first through a two-finger tap and drag detector, then, unless input is
 * disabled, to the platform gesture and scale detectors, whose callbacks forward to the listener
 * when one is set.
 */
package com.evrinex.formIt;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.evrinex.firefly.FireflyView;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.util.Logger;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * View where user edits the sketch
 *
 */
public class EditorView extends FireflyView implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Window for two two-finger taps to count as one double tap, measured from the first finger
     * down; for example, a platform double-tap timeout of 300 ms gives 400 ms.
     */
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

    protected ScaleGestureDetector scaleDetector;

    // Dimension of sketch editor that will override the actual rendered dimension
    private int mFixedW = 0, mFixedH = 0;
    /**
     * Set by setFixedSize; when true, captureRender reads mFixedW by mFixedH pixels instead of the
     * view's current size.
     */
    private boolean mFixedSizeSet = false;

    // When set, frames are neither ticked nor rendered.
    private boolean mTemporalRenderPause = false;

    /**
     * While false, onTouchEvent consumes every event and asks mGesturesAndTouchesTester whether to
     * switch input back on.
     */
    private boolean mGesturesAndTouchesEnabled = true;
    public interface IGesturesAndTouchesEnabledTester { boolean testEnableGesturesAndTouches(MotionEvent event); }
    private IGesturesAndTouchesEnabledTester mGesturesAndTouchesTester = null;

    // Variables to detect two finger taps.
    private long  mFirstDownTime = 0; // The time based on the event of the first finger down.
    private boolean mSeparateTouches = false; // Have the individual touches been separated?
    /**
     * Counts two-pointer POINTER_UP events since the last reset; a count of 2 lets the next UP
     * report a two-finger double tap.
     */
    private byte    mTwoFingerTapCount = 0; // Number of two finger accidental taps.
    private float   mFirstDownXPoint = 0; // The x point when two fingers are first detected.
    private float   mFirstDownYPoint = 0; // The y point when two fingers are first detected.

    /**
     * Does nothing when run; queueRenderEvent posts it only so that an event reaches the render
     * thread's queue.
     */
    private final Runnable renderRequest = new Runnable() {
        public void run(){/* nothing to do*/} };

    public static interface FrameRenderCallback {
        void onFrameRendered(Bitmap capture);
    }

    /**
     * The tester must be non-null, because onTouchEvent calls it for each event until it returns
     * true.
     */
    public void disableGesturesAndTouches(IGesturesAndTouchesEnabledTester tester) {
        mGesturesAndTouchesTester = tester;
        mGesturesAndTouchesEnabled = false;
    }

    public void enableGesturesAndTouches() {
        mGesturesAndTouchesTester = null;
        mGesturesAndTouchesEnabled = true;
    }

    public void setFixedSize(int aFixedW, int aFixedH) {
        mFixedW = aFixedW;
        mFixedH = aFixedH;
        mFixedSizeSet = true;
    }

    /**
     * Native initialisation goes through queueEvent so that it runs on the render thread rather
     * than the caller's thread; gestureListener stays null until setGestureListener is called.
     */
    private void setupInstance(){
        gestureListener = null;
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        queueEvent(new Runnable() {
            public void run() {
                FormItCore.inst().nativeInitFyApp(EditorView.this);
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // Clears the new surface to opaque black so that the screen is black until the first
        // native frame is drawn.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public EditorView(Context context, Runnable whenInitializedDoThis) {
        super(context, whenInitializedDoThis);
        setupInstance();
        setDrawingCacheEnabled(true);
        // Asks the platform to keep the EGL context across pause where the device allows it.
        setPreserveEGLContextOnPause(true);
    }

    @Override
    protected void finalize() throws Throwable {
    }

    public void cleanup(){
        // nativeFyShutdown runs before nativeFinalize, and both run in the callback handed to
        // stop.
        super.stop(new Runnable() {
            public void run() {
                Logger.debug("~~nativeFyShutdown()~~");
                FormItCore.inst().nativeFyShutdown();
                nativeFinalize();
            }
        });
    }

    public void releaseGLResources(){
        nativeSuspend();
    }

    public void queueRenderEvent(){
        super.queueEvent(renderRequest);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // The native engine learns the new size before the base class handles the change.
        FormItCore.inst().nativeNotifyScreenResize(w, h);
        super.onSurfaceChanged(gl, w, h);
    }

    FrameRenderCallback renderCallback = null;

    /**
     * Runs one frame at once on the calling thread, with renderCallback already set so that
     * doFrame marks the frame to be rendered, then requests a draw; onDrawFrame hands the captured
     * Bitmap to the callback.
     */
    public void setCaptureNextFrame(FrameRenderCallback andThenDoThis) {
        renderCallback = andThenDoThis;

        doFrame( getCurrentTime());
        requestRender();
    }

    public void setTemporalRenderPause(boolean temporalRenderPause) {
        mTemporalRenderPause = temporalRenderPause;
    }

    @Override
    protected void doFrame(float currentTime) {
        // While paused, neither the native tick nor rendering runs, so the scene stays frozen.
        if (!mTemporalRenderPause) {
            FormItCore.inst().nativeOnTick();
            FormItCore.inst().nativePrepareForRendering();
            // A pending capture forces the frame to be rendered so that onDrawFrame has pixels to
            // read.
            if (renderCallback != null) m_okToRender = true;

            super.doFrame(currentTime);

            FormItCore.inst().nativePostRendering();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // If m_okToRender goes from true to false during the base draw, the requested frame was
        // drawn, and the native side is told the request is met.
        boolean wasOkToRender = m_okToRender;
        super.onDrawFrame(gl10);
        if (wasOkToRender && !m_okToRender)
            FormItCore.inst().nativeSetRenderRequestFulfilled();

        // Hand the rendered frame to a pending capture request.
        if (renderCallback != null  ) {
            // The callback is cleared after one use, so each setCaptureNextFrame delivers one
            // Bitmap.
            Bitmap screenshot = captureRender();
            renderCallback.onFrameRendered(screenshot);
            renderCallback = null;
        }
    }

    public Bitmap captureRender(){
        int w = getWidth(), h = getHeight();
        // A fixed size, when set, overrides the view size.
        if (mFixedSizeSet) {
            w = mFixedW;
            h = mFixedH;
        }

        // b receives the raw read-back and bt the reordered, flipped pixels handed to
        // createBitmap.
        int b[] = new int[w * h];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ((Buffer) ib).position(0);
        // glReadPixels reads from the lower-left corner, so row 0 of b is the bottom row of the
        // image.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        for (int i = 0; i < h; i++) {
            // remember, that OpenGL bitmap is incompatible with Android bitmap
            // and so, some correction need.
            for (int j = 0; j < w; j++) {
                int pix = b[i * w + j];
                // Swaps bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31: for pix
                // 0xFF0000FF, pb is 0x00, pr is 0xFF0000 and pix1 is 0xFF000000 | 0xFF0000 =
                // 0xFFFF0000.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // Row i goes to row h-i-1 to flip the image vertically; with h=3 and w=4, row 0
                // lands at indices 8+j.
                bt[(h - i - 1) * w + j] = pix1;
            }
        }
        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
    }

    private ISketchEditorGestureListener gestureListener;

    ISketchEditorGestureListener getGestureListener() {
        return gestureListener;
    }

    void setGestureListener(ISketchEditorGestureListener aGestureListener) {
        gestureListener = aGestureListener;
    }


    /**
     * Distance in pixels along either axis beyond which a two-finger tap is also reported as a
     * drag.
     */
    private final int TOUCH_INTERVAL_DRAG = 100; // The interval for user intended drag.

    /**
     * Reset the variables used to track two finger taps.
     * @param time The time of reseting.
     */
    private void reset(long time) {
        mFirstDownTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
    }

    // Detects two finger taps and drags, then passes the event on to the gesture detectors.
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Determine the number of pointers (fingers).
        int pointerCount = event.getPointerCount();

    /*
     * Handle the accidental 2 finger DOWN, MOVE, UP touch on the screen.
     */
        switch(event.getActionMasked()) {
            // The first UP after a reset only marks the touches as separated, and the double tap
            // is judged on a later UP. For example, DOWN at t0 resets, a two-pointer POINTER_UP
            // makes the count 1 and UP sets separated; a second DOWN within TIMEOUT skips the
            // reset, its POINTER_UP makes the count 2, and its UP fires onTwoFingerDoubleTap.
            case MotionEvent.ACTION_UP:
                if (!mSeparateTouches) {
                    // Need to wait for post UP events.
                    mSeparateTouches = true;
                    break;
                }
                else if (mTwoFingerTapCount == 2) {
                    if (event.getEventTime()-mFirstDownTime < TIMEOUT) {
                        // Two fingers were put down the screen and lifted up at the same time.
                        if (gestureListener != null) {
                            gestureListener.onTwoFingerDoubleTap(event);
                        }
                        // Reset.
                        mFirstDownTime = 0;
                        // Returning here skips the disabled check and the gesture detectors for
                        // this UP.
                        return true; // Consume the event.
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A reset happens only when no sequence is open or TIMEOUT has passed, so a second
                // tap inside the window keeps the first tap's count.
                if (mFirstDownTime == 0 || event.getEventTime()-mFirstDownTime > TIMEOUT)
                    reset(event.getDownTime());  // Set the first down to the origin of the event.
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerCount == 2) {
                    // getX and getY give the first pointer's position, which is the start point
                    // for the drag test.
                    mFirstDownXPoint = event.getX();
                    mFirstDownYPoint = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Any pointer count other than 2 clears mFirstDownTime, so the next DOWN starts a
                // fresh sequence.
                if (event.getPointerCount() == 2) {
                    float differenceX = event.getX() - mFirstDownXPoint;
                    float differenceY = event.getY() - mFirstDownYPoint;
                    // A drag is reported when the first pointer moved more than
                    // TOUCH_INTERVAL_DRAG on either axis; the tap count still rises either way.
                    if (Math.abs(differenceX) > TOUCH_INTERVAL_DRAG ||
                            Math.abs(differenceY) > TOUCH_INTERVAL_DRAG) {
                        if (gestureListener != null) {
                            gestureListener.onTwoFingerDrag(event);
                        }
                    }
                    // This is an accidental two finger tap.
                    mTwoFingerTapCount++;
                }
                else {
                    // There were more than two fingers that touched the screen at the same time.
                    mFirstDownTime = 0;
                }
                break;
        }


        // While disabled, every event is consumed and not passed on, and the tester's answer
        // decides whether the next event is handled normally.
        if (!mGesturesAndTouchesEnabled) {
            mGesturesAndTouchesEnabled = mGesturesAndTouchesTester.testEnableGesturesAndTouches(event);
            return true;
        }

        boolean consumed = true;

        // The tester is dropped on the first event handled after input is enabled again.
        if (mGesturesAndTouchesTester != null) {
            mGesturesAndTouchesTester = null;
        }

        // Both detectors see every enabled event, and their callbacks below forward to
        // gestureListener.
        m_gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // Without a listener, the event counts as consumed.
        if (gestureListener != null) {
            consumed = gestureListener.onSketchTouchEvent(event);
        }

        return consumed;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        if (gestureListener != null) {
            return gestureListener.onSketchDown(e);
        }
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (gestureListener != null) {
            return gestureListener.onSketchFling(e1, e2, velocityX, velocityY);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press does not reach the base class, whether or not a listener is set.
        if (gestureListener != null) {
            gestureListener.onSketchLongPress(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // With no listener, scrolls are consumed instead of going to the base class.
        if (gestureListener != null) {
            return gestureListener.onSketchScroll(e1, e2, distanceX, distanceY);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (gestureListener != null) {
            gestureListener.onSketchShowPress(e);
        }
        super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (gestureListener != null) {
            return gestureListener.onSketchSingleTapUp(e);
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (gestureListener != null) {
            return gestureListener.onSketchDoubleTap(e);
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (gestureListener != null) {
            return gestureListener.onSketchDoubleTapEvent(e);
        }
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (gestureListener != null) {
            return gestureListener.onSketchSingleTapConfirmed(e);
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // True by default lets the scale detector go on with the gesture when no listener is set.
        boolean result = true;
        if (gestureListener != null) {
            result = gestureListener.onSketchScaleBegin(detector);
        }
        return result;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean result = true;
        if (gestureListener != null) {
            result = gestureListener.onSketchScale(detector);
        }
        return result;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (gestureListener != null) {
            gestureListener.onSketchScaleEnd(detector);
        }
    }

}
