package com.evrinex.formIt.util.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handle sweep gesture
 */
public abstract class OnFlingListener extends GestureDetector.SimpleOnGestureListener {
	
	// Minimum length of the sweep, in pixels
	private final int mMinDistance;
	
	// Minimum fling velocity, in pixels per second
	private final int mVelocityThreshold;

	/**
	 * Creates and fills the listener values with default values (120 pixels in
	 * length and 200 pixels per second, in velocity).
	 */
	protected OnFlingListener() {
		mMinDistance = 120;
		mVelocityThreshold = 200;
	}

	/**
	 * Creates and fills the listener with custom values for length and
	 * velocity.
	 * 
	 * @param aSwipeMinDistance The minimum length of the sweep, in pixels.
	 * @param aSwipeThresholdVelocity The minimum fling velocity, in pixels per
	 * second.
	 */
	protected OnFlingListener(int aSwipeMinDistance, int aSwipeThresholdVelocity) {
		mMinDistance = aSwipeMinDistance;
		mVelocityThreshold = aSwipeThresholdVelocity;
	}

	/**
	 * e1 is the start of the gesture and e2 the end. Distances are signed, so e1.x - e2.x >
	 * mMinDistance means the finger moved left. Both thresholds are strict comparisons.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Horizontal checks come first. A diagonal fling that passes both the horizontal and
		// vertical thresholds is reported as horizontal.
		if (e1.getX() - e2.getX() > mMinDistance
				&& Math.abs(velocityX) > mVelocityThreshold) {
			doRightToLeft();
		} else if (e2.getX() - e1.getX() > mMinDistance
				&& Math.abs(velocityX) > mVelocityThreshold) {
			doLeftToRight();
		} else if (e1.getY() - e2.getY() > mMinDistance
				&& Math.abs(velocityY) > mVelocityThreshold) {
			doBottomToTop();
		} else if (e2.getY() - e1.getY() > mMinDistance
				&& Math.abs(velocityY) > mVelocityThreshold) {
			doTopToBottom();
		} else {
			// Returning false leaves the fling unconsumed for other listeners.
			return false;
		}
		
		return true;
	}

	protected abstract void doBottomToTop();

	protected abstract void doTopToBottom();

	protected abstract void doLeftToRight();

	protected abstract void doRightToLeft();
}
