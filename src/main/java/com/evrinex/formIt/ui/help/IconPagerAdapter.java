package com.evrinex.formIt.ui.help;

/**
 * This interface describes a PagerAdapter with indicator icons.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
