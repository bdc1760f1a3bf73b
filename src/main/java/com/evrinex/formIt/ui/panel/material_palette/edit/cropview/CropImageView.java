/*
 * Shows a bitmap through one transform matrix that an initial fit, one-finger drags and two-finger
 * pinches all change in turn. Layout applies the fit once, and touch events then move and scale
 * the same matrix. getCropImage inverts that matrix to turn a view rectangle back into bitmap
 * pixels, so a crop always matches what is on screen.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image under the crop rectangle. It is fitted and centred in the view, and can be moved with
 * one finger and zoomed with two. getCropImage returns the part of the bitmap under a rectangle
 * given in view coordinates.
 */
public class CropImageView extends ImageView {

    /**
     * The single bitmap-to-view transform; every change to the image's place or size goes through
     * it, and getCropImage relies on it being the one on screen.
     */
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Stays true until the image has been fitted once; while it is true, each layout with a
     * non-zero size refits the image.
     */
    private boolean mNeedsInitialValues = true;
    /**
     * Pointer position of the previous event, so each move pans by the change since then rather
     * than from the touch-down point.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type the view draws through the matrix set in this class instead
        // of doing its own fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the pinch focus, so the point under the fingers stays put; the
                // factor multiplies onto whatever fit, pan and zoom came before.
                imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    /**
     * Passing true and requesting a layout makes the next layout refit the image, which discards
     * any pan and zoom.
     */
    public void setNeedsInitialValues(boolean aNeedsInitialValues) {
        mNeedsInitialValues = aNeedsInitialValues;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fit waits until the view has a size; fitting into a zero rectangle would leave
        // nothing to show.
        if (mNeedsInitialValues && getWidth() > 0 && getHeight() > 0) {
            setInitialImagePosition();
        }
    }

    /**
     * Fits the whole image in the view and centres it.
     */
    public void setInitialImagePosition() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio: a 400x200 image in a 300x300 view scales by 0.75 to
        // 300x150 and shifts down by 75 to sit in the middle.
        imageMatrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
        setImageMatrix(imageMatrix);
        // The flag is cleared only after a real fit, so a layout that runs before a drawable is
        // set still leaves the fit to come.
        mNeedsInitialValues = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first, so it can track pinches while this method
        // handles drags.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Two-finger moves are left to the scale detector; panning only with one finger and no
            // pinch keeps the two from both moving the image.
            if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                setImageMatrix(imageMatrix);
            }
            // The position is updated even when no pan happened, so the next pan does not jump by
            // the distance moved during a pinch.
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger that stays down goes on moving the image from where it is.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
            break;
        }
        // The event is always consumed, so the view keeps getting the move and up events of the
        // gesture.
        return true;
    }

    /**
     * Returns the part of the image under the rectangle, given in view coordinates, at the
     * bitmap's own resolution. The rectangle is clipped to the image.
     */
    public Bitmap getCropImage(int left, int top, int right, int bottom) {
        // The cast requires the drawable to be a BitmapDrawable; any other drawable, or none,
        // throws here.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels, undoing the fit, pans and zooms
        // together.
        imageMatrix.invert(inverse);
        RectF area = new RectF(left, top, right, bottom);
        inverse.mapRect(area);
        // With the 0.75 fit shown above, the view rectangle (0,75)-(150,225) maps to bitmap
        // (0,0)-(200,200), which gives a 200x200 crop.
        int x = Math.max(0, Math.round(area.left));
        int y = Math.max(0, Math.round(area.top));
        // Right and bottom are clamped to the bitmap's edges, so the crop never reads past them.
        int width = Math.min(bitmap.getWidth(), Math.round(area.right)) - x;
        int height = Math.min(bitmap.getHeight(), Math.round(area.bottom)) - y;
        // Width and height are kept at least 1, since createBitmap rejects a zero or negative
        // size.
        return Bitmap.createBitmap(bitmap, x, y, Math.max(1, width), Math.max(1, height));
    }
}
