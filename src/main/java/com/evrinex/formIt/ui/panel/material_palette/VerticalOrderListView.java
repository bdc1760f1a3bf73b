/*
 * Takes over the ListView's touch handling for any gesture that starts on a row. The down event
 * records the row and its x, dims the row's view, and claims the gesture, so the list does not
 * scroll. Moves are swallowed, and the up event chooses between a remove, when horizontal travel
 * is more than half the width, and a drop onto the row under the finger. Neither action changes
 * the adapter here; the listeners must reorder or delete the data themselves.
 */
package com.evrinex.formIt.ui.panel.material_palette;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are put in a new order by dragging: a row pressed and released over another
 * row is dropped there, and the drop listener gets both positions. A row slid sideways past half
 * the list's width is handed to the remove listener instead.
 */
public class VerticalOrderListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    /**
     * Adapter position of the pressed row; INVALID_POSITION when no gesture is being tracked.
     */
    private int mDragPosition = INVALID_POSITION;
    private View mDragView;
    private float mDownX;

    public VerticalOrderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDragPosition = pointToPosition(x, y);
            mDownX = ev.getX();
            if (mDragPosition != INVALID_POSITION) {
                // getChildAt takes an index among the visible children, hence the offset. For
                // example, row 12 with row 10 at the top is child 2.
                mDragView = getChildAt(mDragPosition - getFirstVisiblePosition());
                if (mDragView != null) {
                    mDragView.setAlpha(0.5f);
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mDragPosition != INVALID_POSITION) {
                // Returning without calling super keeps the list from scrolling during a drag.
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragPosition != INVALID_POSITION) {
                int from = mDragPosition;
                // Cleared before the listeners run, so each gesture is reported at most once.
                mDragPosition = INVALID_POSITION;
                if (mDragView != null) {
                    mDragView.setAlpha(1f);
                    mDragView = null;
                }
                // A cancel only restores the row's look; it neither drops nor removes the row.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // On a list 600 pixels wide, releasing more than 300 pixels left or right of
                    // the press removes the row; vertical travel plays no part in this test.
                    if (Math.abs(ev.getX() - mDownX) > getWidth() / 2) {
                        if (mRemoveListener != null) {
                            mRemoveListener.remove(from);
                        }
                    } else {
                        int to = pointToPosition(x, y);
                        if (to == INVALID_POSITION) {
                            // Released above or below the rows: the first or the last place.
                            to = y < 0 ? 0 : getCount() - 1;
                        }
                        // Releasing on the row where the press started reports nothing.
                        if (to != from && mDropListener != null) {
                            mDropListener.drop(from, to);
                        }
                    }
                }
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
