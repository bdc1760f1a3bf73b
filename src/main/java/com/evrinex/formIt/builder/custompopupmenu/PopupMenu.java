/*
 * Wraps a Menu built by the platform and draws it as a column of CheckedTextView rows inside a
 * ScrollView in a PopupWindow anchored below a view. Callers inflate or fill the menu first and
 * then call show, which must come before any refresh because refresh writes into the row container
 * that show creates. Each row click goes through onItemClick, which updates the item, calls the
 * listener, and then redraws every row from the menu so the popup reflects what the handler
 * changed.
 */
package com.evrinex.formIt.builder.custompopupmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/**
 * A popup menu that, unlike the platform's, stays open after an item is clicked, so a handler's
 * changes to check marks and enabled states show at once. A checkable item in a group is one
 * choice of that group: clicking it checks it. The popup closes on a touch outside it.
 */
public class PopupMenu {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Context mContext;
    private final View mAnchor;
    private final Menu mMenu;
    private OnMenuItemClickListener mListener;
    private PopupWindow mWindow;
    /**
     * Created anew by each show, so rows from an earlier show are dropped.
     */
    private LinearLayout mRows;

    public PopupMenu(Context context, View anchor) {
        mContext = context;
        mAnchor = anchor;
        // The platform popup serves only as the holder of a menu that MenuInflater can fill.
        mMenu = new android.widget.PopupMenu(context, anchor).getMenu();
    }

    public void inflate(int menuRes) {
        new MenuInflater(mContext).inflate(menuRes, mMenu);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public void show() {
        mRows = new LinearLayout(mContext);
        mRows.setOrientation(LinearLayout.VERTICAL);
        mRows.setBackgroundColor(Color.WHITE);
        ScrollView scroller = new ScrollView(mContext);
        scroller.addView(mRows);
        refresh();
        // The true flag makes the window focusable so it takes touches and key presses.
        mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow closes on outside touches only when it has a background drawable, so this
        // line works together with setOutsideTouchable.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setOutsideTouchable(true);
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        // Before the first show there is no window, so dismiss does nothing.
        if (mWindow != null) {
            mWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return mWindow != null && mWindow.isShowing();
    }

    /**
     * Rebuilds the rows from the menu's current titles, marks and enabled states.
     */
    private void refresh() {
        mRows.removeAllViews();
        // The theme's multiple-choice check mark; one TypedArray serves every row and is recycled
        // once after the loop.
        TypedArray checkMark = mContext.obtainStyledAttributes(new int[] { android.R.attr.listChoiceIndicatorMultiple });
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            // Hidden items get no row, so row index and menu index can differ.
            if (!item.isVisible()) {
                continue;
            }
            CheckedTextView row = new CheckedTextView(mContext);
            // 12 dp in pixels; at density 2.0 that is 24 px on each side.
            int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setTextColor(item.isEnabled() ? Color.BLACK : Color.GRAY);
            row.setText(item.getTitle());
            // A disabled row does not fire its click listener, so its item never reaches
            // onItemClick.
            row.setEnabled(item.isEnabled());
            if (item.isCheckable()) {
                row.setCheckMarkDrawable(checkMark.getDrawable(0));
                row.setChecked(item.isChecked());
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
            mRows.addView(row);
        }
        checkMark.recycle();
    }

    private void onItemClick(MenuItem item) {
        // Group id 0 is the default group, so only checkable items in a named group are checked
        // here; whether this clears the other items depends on the group's checkable behaviour in
        // the menu.
        if (item.isCheckable() && item.getGroupId() != 0) {
            item.setChecked(true);
        }
        if (mListener != null) {
            // The listener's return value is ignored, and the popup stays open either way.
            mListener.onMenuItemClick(item);
        }
        // The listener may have dismissed the popup, so only a popup that is still showing is
        // redrawn.
        if (isShowing()) {
            refresh();
        }
    }
}
