package com.evrinex.formIt.ui.panel.material_palette.edit.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evrinex.formIt.R;

import java.util.ArrayList;

/**
 * Crop overlay drawn over an image. The four corner bitmaps are dragged to resize an axis-aligned
 * rectangle, and the area outside it is shaded.
 */
public class CropRectangleView extends View {

    private int left;
    private int top;
    private int bottom;
    private int right;

    private float mCurrWidth;
    private float mCurrHeight;
    private final Paint mOutlinePaint = new Paint();
    /**
     * Corner positions, in the same order as corners: top-left, bottom-left, bottom-right,
     * top-right.
     */
    public Point points[] = new Point[4];
    /**
     * 1 means corners 0 and 2 lead, 2 means corners 1 and 3 lead, and -1 means no corner is
     * selected.
     */
    int groupId = -1;

    private Rect viewDrawingRect = new Rect();

    private Paint rectPaint;

    private int viewMeasureWidth;
    private int viewMeasureHeight;

    private OnRectangleViewChangeListener mListener = null;
    private boolean mNeedsInitialValues;

    private Bitmap topLeftCorner, topRightCorner, bottomLeftCorner, bottomRightCorner;

    private ArrayList<Corner> corners = new ArrayList<Corner>();
    private int cornerID = 0;
    /**
     * These values must equal each Corner's index in the corners list, because
     * corners.get(cornerID) and the move switch both depend on that.
     */
    public static final int TOP_LEFT_CORNER = 0;
    public static final int BOTTOM_LEFT_CORNER = 1;
    public static final int BOTTOM_RIGHT_CORNER = 2;
    public static final int TOP_RIGHT_CORNER = 3;

    public void setNeedsInitialValues(boolean aNeedsInitialValues) {
        mNeedsInitialValues = aNeedsInitialValues;
    }

    /**
     * The view used to crop the image.
     * @param context
     *              The context of the view.
     * @param attrs
     *              The attributes of the view.
     */
    public CropRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNeedsInitialValues = true;
        init();
    }

    /**
     * Set the listener that will report changes to the
     *      height and width of this view.
     * @param aListener
     *              The listener of the view.
     */
    public void setOnRectangleViewChangeListener(OnRectangleViewChangeListener aListener) {
        mListener = aListener;
    }

    /**
     * Initialize the image cropping view.
     */
    private void init() {
        rectPaint = new Paint();

        mOutlinePaint.setStyle(Paint.Style.FILL);
        mOutlinePaint.setAntiAlias(true);
        mOutlinePaint.setColor(Color.parseColor("#73ffffff"));

        topLeftCorner = BitmapFactory.decodeResource(getResources(), R.drawable.top_left);
        topRightCorner = BitmapFactory.decodeResource(getResources(), R.drawable.top_right);
        bottomLeftCorner = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_left);
        bottomRightCorner = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_right);
    }

    /**
     * Get the width of the cropping rectangle.
     * @return
     *      The current width of the cropping rectangle.
     */
    public float getCurrWidth() {
        return mCurrWidth;
    }

    /**
     * Get the height of the cropping rectangle.
     * @return
     *      The current height of the cropping rectangle.
     */
    public float getCurrHeight() {
        return mCurrHeight;
    }

    /**
     * Called to determine the size requirements of this view
     *  and its children.
     * @param widthMeasureSpec
     *            Horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec
     *            Vertical space requirements as imposed by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewMeasureWidth = getMeasuredWidth();
        viewMeasureHeight = getMeasuredHeight();
        // The rectangle is centred only until the first draw clears this flag. Later layout passes
        // keep the user's rectangle unless setNeedsInitialValues(true) is called.
        if (mNeedsInitialValues) {
            setInitialRectPosition();
        }
    }


    /**
     * Set the initial position of the cropping rectangle.
     */
    public void setInitialRectPosition() {
        // The vertical centre comes from the height and sets the top padding. The horizontal
        // centre comes from the width and sets the left padding. Integer division happens before
        // the float conversion.
        float imageViewCenterX = viewMeasureHeight / 2;
        float imageViewCenterY = viewMeasureWidth / 2;
        // The rectangle is square. Example: a 700 px high view with a 40 px corner bitmap gives
        // 700 / 1.75 + 40 = 440, with a half side of 220.
        float initialImageLength = viewMeasureHeight / 1.75F + topLeftCorner.getWidth();
        float initialImageLengthHalf = initialImageLength / 2;
        mCurrHeight = initialImageLength;
        mCurrWidth = initialImageLength;
        int initalRectTopPadding = (int) (imageViewCenterX - initialImageLengthHalf);
        int initalRectLeftPadding = (int) (imageViewCenterY - initialImageLengthHalf);
        // This shifts the origin back by half a bitmap. For an 800x700 view it gives a top of 350
        // - 220 - 20 = 110 and a left of 400 - 220 - 20 = 160, so the points are (160,110),
        // (160,550), (600,550) and (600,110).
        initalRectTopPadding = initalRectTopPadding - topLeftCorner.getWidth() / 2;
        initalRectLeftPadding = initalRectLeftPadding - topLeftCorner.getHeight() / 2;
        createCornerImages(initalRectTopPadding, initalRectLeftPadding, (int) initialImageLength);
        invalidate();
    }

    /**
     *  Create the images needed for corners.
     * @param initalRectTopPadding
     *              The top padding of the initial rect.
     * @param initalRectLeftPadding
     *              The left padding of the initial rect.
     * @param initalRectLength
     *              The side length of the initial rect.
     */
    public void createCornerImages(int initalRectTopPadding, int initalRectLeftPadding, int initalRectLength) {
        // Each point is the top-left origin of its corner bitmap, not the rectangle's corner
        // itself.
        points[0] = new Point();
        points[0].x = initalRectLeftPadding;
        points[0].y = initalRectTopPadding;

        points[1] = new Point();
        points[1].x = points[0].x;
        points[1].y = initalRectTopPadding + initalRectLength;

        points[2] = new Point();
        points[2].x = initalRectLeftPadding + initalRectLength;
        points[2].y = points[1].y;

        points[3] = new Point();
        points[3].x = points[2].x;
        points[3].y = points[0].y;

        // Clearing first keeps exactly four corners when this is called again.
        corners.clear();
        corners.add(new Corner(getContext(), 0, topLeftCorner, points[0]));
        corners.add(new Corner(getContext(), 1, bottomLeftCorner, points[1]));
        corners.add(new Corner(getContext(), 2, bottomRightCorner, points[2]));
        corners.add(new Corner(getContext(), 3, topRightCorner, points[3]));

        // Until a touch-down picks a corner, moves act on the bottom-right corner with the
        // diagonal group 1.
        cornerID = 2;
        groupId = 1;
    }

    /**
     * Draw on the view.
     * @param canvas
     *           The canvas used to draw on the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // After resetCropRectangle there are no corners, and no rectangle is drawn.
        if (corners.isEmpty()) {
            return;
        }
        // Takes the min and max over all points so the bounds hold even if the points are out of
        // order. This requires points to be filled and corners to hold at least three entries.
        left = points[0].x;
        top = points[0].y;
        right = points[2].x;
        bottom = points[2].y;
        for (int index = 0; index < points.length; index++) {
            left = left > points[index].x ? points[index].x : left;
            top = top > points[index].y ? points[index].y : top;
            right = right < points[index].x ? points[index].x : right;
            bottom = bottom < points[index].y ? points[index].y : bottom;
        }

        rectPaint.setAntiAlias(true);
        rectPaint.setDither(true);
        rectPaint.setStrokeJoin(Paint.Join.ROUND);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(0xFFff0000);

        // Offsetting by half a bitmap width makes the outline run through the centres of the
        // corner bitmaps.
        canvas.drawRect(left + corners.get(0).getWidth() / 2, top + corners.get(0).getWidth() / 2, right + corners.get(2).getWidth() / 2, bottom + corners.get(2).getWidth() / 2, rectPaint);

        // The first draw ends automatic re-centring in onMeasure.
        mNeedsInitialValues = false;
        getDrawingRect(viewDrawingRect);

        // Shade the area outside the crop rectangle: top, bottom, left, right
        canvas.drawRect(viewDrawingRect.left, viewDrawingRect.top, viewDrawingRect.right, top + corners.get(0).getWidth() / 2, mOutlinePaint);

        canvas.drawRect(viewDrawingRect.left, bottom + corners.get(2).getWidth() / 2, viewDrawingRect.right, viewDrawingRect.bottom, mOutlinePaint);

        canvas.drawRect(viewDrawingRect.left, top + corners.get(0).getWidth() / 2, left + corners.get(0).getWidth() / 2, bottom + corners.get(2).getWidth() / 2, mOutlinePaint);

        canvas.drawRect(right + corners.get(2).getWidth() / 2, top + corners.get(0).getWidth() / 2, viewDrawingRect.right, bottom + corners.get(2).getWidth() / 2, mOutlinePaint);

        for (int i = 0; i < corners.size(); i++) {
            Corner corner = corners.get(i);
            canvas.drawBitmap(corner.getBitmap(), corner.getX(), corner.getY(), rectPaint);
        }
    }

    /**
     * Called when a touch event is dispatched to a view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventaction = event.getActionMasked();

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                cornerID = -1;
                groupId = -1;

                // Searches from the last index down, so where corners overlap, the one drawn last
                // (on top) is selected.
                for (int index = corners.size() - 1; index >= 0; index--) {
                    Corner corner = corners.get(index);

                    // Distance is measured from the bitmap's centre, and it counts as a hit within
                    // one bitmap width.
                    int centerX = corner.getX() + corner.getWidth() / 2;
                    int centerY = corner.getY() + corner.getHeight() / 2;
                    double imageToTouch_distance = Math.sqrt(((centerX - x) * (centerX - x)) + (centerY - y) * (centerY - y));

                    if (imageToTouch_distance < corner.getWidth()) {
                        cornerID = corner.getID();
                        // Selecting one corner of a diagonal chooses its pair as the leading
                        // group.
                        if (cornerID == 1 || cornerID == 3) {
                            groupId = 2;
                        } else {
                            groupId = 1;
                        }
                        invalidate();
                        break;
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                // Moves are ignored when the touch-down hit no corner.
                if (cornerID > -1) {

                    corners.get(cornerID).setX(x);
                    corners.get(cornerID).setY(y);
                    // Each case first keeps at least one bitmap width between the dragged corner
                    // and the opposite corners, then clamps it to the view. Because the view
                    // bounds are applied last, they win when the two rules conflict.
                    switch (cornerID) {
                        case TOP_LEFT_CORNER:
                            if (corners.get(cornerID).getX() + corners.get(0).getWidth() > corners.get(2).getX()) {
                                corners.get(cornerID).setX(corners.get(2).getX() - corners.get(0).getWidth());
                            }
                            if (corners.get(cornerID).getY() + corners.get(0).getWidth() > corners.get(2).getY()) {
                                corners.get(cornerID).setY(corners.get(2).getY() - corners.get(0).getWidth());
                            }

                            if (corners.get(cornerID).getY() < 0) {
                                corners.get(cornerID).setY(0);
                            }
                            if (corners.get(cornerID).getX() < 0) {
                                corners.get(cornerID).setX(0);
                            }

                            break;

                        case BOTTOM_LEFT_CORNER:
                            if (corners.get(cornerID).getX() + corners.get(0).getWidth() > corners.get(3).getX()) {
                                corners.get(cornerID).setX(corners.get(3).getX() - corners.get(0).getWidth());
                            }

                            if (corners.get(cornerID).getY() < corners.get(0).getY() + corners.get(0).getHeight()) {
                                corners.get(cornerID).setY(corners.get(3).getY() + corners.get(0).getWidth());
                            }

                            if (corners.get(cornerID).getY() + corners.get(cornerID).getHeight() > getHeight()) {
                                corners.get(cornerID).setY(getHeight() - corners.get(cornerID).getHeight());
                            }

                            if (corners.get(cornerID).getX() < 0) {
                                corners.get(cornerID).setX(0);
                            }
                            break;

                        case BOTTOM_RIGHT_CORNER:
                            if (corners.get(cornerID).getX() < corners.get(0).getX() + corners.get(0).getWidth()) {
                                corners.get(cornerID).setX(corners.get(0).getX() + corners.get(0).getWidth());
                            }

                            if (corners.get(cornerID).getY() < corners.get(0).getY() + corners.get(0).getWidth()) {
                                corners.get(cornerID).setY(corners.get(0).getY() + corners.get(0).getWidth());
                            }

                            if (corners.get(cornerID).getY() + corners.get(cornerID).getHeight() > getHeight()) {
                                corners.get(cornerID).setY(getHeight() - corners.get(cornerID).getHeight());
                            }

                            if (corners.get(cornerID).getX() + corners.get(cornerID).getWidth() > getWidth()) {
                                corners.get(cornerID).setX(getWidth() - corners.get(cornerID).getWidth());
                            }
                            break;

                        case TOP_RIGHT_CORNER:
                            if (corners.get(cornerID).getX() - corners.get(0).getWidth() < corners.get(1).getX()) {
                                corners.get(cornerID).setX(corners.get(1).getX() + corners.get(0).getWidth());
                            }
                            if (corners.get(cornerID).getY() + corners.get(0).getWidth() > corners.get(1).getY()) {
                                corners.get(cornerID).setY(corners.get(1).getY() - corners.get(0).getWidth());
                            }

                            if (corners.get(cornerID).getX() + corners.get(cornerID).getWidth() > getWidth()) {
                                corners.get(cornerID).setX(getWidth() - corners.get(cornerID).getWidth());
                            }
                            if (corners.get(cornerID).getY() < 0) {
                                corners.get(cornerID).setY(0);
                            }

                            break;
                        default:
                            break;
                    }

                    // The other two corners are rebuilt from the leading diagonal pair so the
                    // shape stays an axis-aligned rectangle.
                    if (groupId == 1) {
                        corners.get(1).setX(corners.get(0).getX());
                        corners.get(1).setY(corners.get(2).getY());
                        corners.get(3).setX(corners.get(2).getX());
                        corners.get(3).setY(corners.get(0).getY());
                    } else {
                        corners.get(0).setX(corners.get(1).getX());
                        corners.get(0).setY(corners.get(3).getY());
                        corners.get(2).setX(corners.get(3).getX());
                        corners.get(2).setY(corners.get(1).getY());
                    }

                    invalidate();

                    // Size is measured between bitmap origins. Example: x positions of 160 and 600
                    // give a width of 440. The listener is called on every move event.
                    mCurrWidth = corners.get(2).getX() - corners.get(1).getX();
                    mCurrHeight = corners.get(2).getY() - corners.get(3).getY();
                    if (mListener != null) {
                        mListener.onRectangleViewChanged(mCurrWidth, mCurrHeight);
                    }
                }
                break;
            // Returning false for an extra pointer ignores multi-touch gestures.
            case MotionEvent.ACTION_POINTER_DOWN:
                invalidate();
                return false;
            default:
                break;
        }

        // Returning false on a touch-down outside the corner images means Android sends this view
        // no further events for that gesture.
        return isTouchOnCornerImages(event.getX(), event.getY());
    }

    /**
     * Check if the touch is on one of the corner images.
     * @param x
     *              The x coordinate of where the image was clicked.
     * @param y
     *              The y coordinate of where the image was clicked.
     * @return
     *      whether or not the corner image was touched.
     */
    private boolean isTouchOnCornerImages(float x, float y) {
        // Hit test against the stored points using the top-left bitmap's size for all four
        // corners. The bounds are exclusive, so the edges of a bitmap do not count as hits.
        boolean isClickedCornerImage = false;

        int cornerImageHeight = topLeftCorner.getHeight();
        int cornerImageWidth = topLeftCorner.getWidth();

        if (x > points[0].x && x < (points[0].x + cornerImageWidth) && y > points[0].y && y < (points[0].y + cornerImageHeight)) {
            isClickedCornerImage = true;
        } else if (x > points[3].x && x < (points[3].x + cornerImageWidth) && y > points[3].y && y < (points[3].y + cornerImageHeight)) {
            isClickedCornerImage = true;
        } else if (x > points[1].x && x < (points[1].x + cornerImageWidth) && y > points[1].y && y < (points[1].y + cornerImageHeight)) {
            isClickedCornerImage = true;
        } else if (x > points[2].x && x < (points[2].x + cornerImageWidth) && y > points[2].y && y < (points[2].y + cornerImageHeight)) {
            isClickedCornerImage = true;
        }
        return isClickedCornerImage;
    }

    /**
     * Get the corners of the rectangle.
     * @return
     *          The corners of the rectangle.
     */
    public ArrayList<Corner> getCornersOfRectangle() {
        return corners;
    }

    /**
     * Clear the corners of the crop rectangle and redraw.
     */
    public void resetCropRectangle() {
        recycle();
        invalidate();
    }

    /**
     * Remove all Corner objects.
     */
    public void recycle() {
        corners.clear();
    }

    /**
     * This a call back interface. Whenever user changes
     *  the height and width of the rectangle view, the
     *  following call back listener will give a call.
     *  Any class that wants to be informed of whenever
     *  the height and the width of the rectangle view changes
     *  must implement this interface, and attach a listener
     *  by passing an object of the former class.
     */
    public interface OnRectangleViewChangeListener {
        /**
         * Used when the user is changing the height and width of the rectangle view.
         * @param width
         *              The current width of rectangle.
         * @param height
         *              The current height of rectangle.
         */
        void onRectangleViewChanged(float width, float height);
    }
}
