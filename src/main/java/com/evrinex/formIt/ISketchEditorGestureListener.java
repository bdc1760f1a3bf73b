/*
 * Receives touch, gesture and scale callbacks from the sketch editor view. Most mirror the
 * platform gesture and scale detector callbacks, and the view also reports raw touches and its own
 * two-finger double tap and drag.
 */
package com.evrinex.formIt;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Listener for gestures on the sketch editor view.
 */
public interface ISketchEditorGestureListener {

    boolean onSketchDown(MotionEvent e);

    boolean onSketchFling(MotionEvent e1, MotionEvent e2, float velocityX,
                          float velocityY);

    void onSketchLongPress(MotionEvent e);

    boolean onSketchScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                           float distanceY);

    void onSketchShowPress(MotionEvent e);

    boolean onSketchSingleTapUp(MotionEvent e);

    boolean onSketchDoubleTap(MotionEvent e);

    boolean onSketchDoubleTapEvent(MotionEvent e);

    boolean onSketchSingleTapConfirmed(MotionEvent e);

    /**
     * The boolean returned here is passed back by the view's onTouchEvent as its own consumed
     * result.
     */
    boolean onSketchTouchEvent(MotionEvent event);

    boolean onSketchScale(ScaleGestureDetector detector);

    boolean onSketchScaleBegin(ScaleGestureDetector detector);

    void onSketchScaleEnd(ScaleGestureDetector detector);

    /**
     * The view calls this after two two-finger taps land within its timeout window.
     */
    void onTwoFingerDoubleTap(MotionEvent e);

    void onTwoFingerDrag(MotionEvent e);
}
