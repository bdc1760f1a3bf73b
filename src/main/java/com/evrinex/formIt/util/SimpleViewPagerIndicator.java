/*
 * Draws one dot per adapter page of a ViewPager, highlights the current page, and keeps that
 * highlight in step with the pager's page callbacks. setViewPager must be called before
 * setCurrentItem, because it stores the pager that setCurrentItem uses and reads the starting
 * page. onDraw takes the dot count from the pager's adapter on every draw, so after a data change
 * notifyDataSetChanged only has to ask for a new layout and draw.
 */
package com.evrinex.formIt.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.evrinex.formIt.ui.help.PageIndicator;

/**
 * A row of dots under a ViewPager, one per page, the current one highlighted. It listens to the
 * pager itself and forwards every page event to the listener set with setOnPageChangeListener.
 */
public class SimpleViewPagerIndicator extends View implements PageIndicator {

    private static final int SELECTED_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int UNSELECTED_COLOR = Color.rgb(0xB0, 0xB0, 0xB0);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentItem;

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // The indicator takes the pager's single page-change listener slot; callers who need page
        // events must register through setOnPageChangeListener here, or they would replace the
        // indicator.
        viewPager.setOnPageChangeListener(this);
        currentItem = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // The pager's current page is read first, then replaced by initialPosition, which is both
        // shown and highlighted.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must have run first, or viewPager is null and this throws.
        viewPager.setCurrentItem(item);
        currentItem = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // The count is zero without a pager or adapter, so onDraw draws nothing before setup.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The radius is half the height or a quarter of the width per dot, whichever is smaller.
        // For example, 5 dots in a 200x20 view get radius min(10, 10) = 10 and spacing 40,
        // starting at x 20, so they sit at 20, 60, 100, 140 and 180.
        float radius = Math.min(getHeight() / 2f, getWidth() / (count * 4f));
        float spacing = radius * 4;
        float startX = (getWidth() - spacing * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == currentItem ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(startX + i * spacing, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The highlight changes before the event is forwarded, so the forwarded listener never
        // sees it lag behind.
        currentItem = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
