/*
 * Contract for a page indicator that follows a ViewPager by listening to its page changes, and can
 * pass those changes on to another listener.
 */
package com.evrinex.formIt.ui.help;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	public abstract void setViewPager(ViewPager view);

	public abstract void setViewPager(ViewPager view, int initialPosition);

	public abstract void setCurrentItem(int item);

	public abstract void setOnPageChangeListener(
			ViewPager.OnPageChangeListener listener);

	public abstract void notifyDataSetChanged();
}
