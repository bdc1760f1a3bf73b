/*
 * Pairs two parallel lists by index, the titles from a string array resource and the texts in
 * TOPICS, and pages through them with a ViewPager created in code. Each page inflates a layout and
 * loads a small HTML document with its title and text into a WebView. A listener set through the
 * page indicator keeps the action bar title in step with the page, and the home button closes the
 * activity.
 */
package com.evrinex.formIt.ui.help;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evrinex.formIt.R;
import com.evrinex.formIt.util.SimpleViewPagerIndicator;

/**
 * Help topics, one page each, swiped in a pager with a page indicator below. The action bar shows
 * the title of the topic on screen.
 */
public class HelpActivity extends Activity {

    /**
     * Topic texts, in the order of R.array.help_tab_title_array.
     */
    private static final int[] TOPICS = {
        R.string.help_welcome, R.string.help_userinterface, R.string.help_navigate,
        R.string.help_createobjects, R.string.help_modifyobjects, R.string.help_modifyfaceedge,
        R.string.help_materials, R.string.help_images, R.string.help_importgeom,
        R.string.help_tracking, R.string.help_graphics, R.string.help_managesketches
    };

    /**
     * Needs at least as many entries as TOPICS, because page content, page titles and the action
     * bar all read it at the page's index; a shorter array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private String[] mTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        mTitles = getResources().getStringArray(R.array.help_tab_title_array);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new HelpPagerAdapter());
        LinearLayout container = (LinearLayout) findViewById(R.id.pager_indicator_container);
        // Inserted at index 0 with zero height and weight 1, so the pager fills the space left
        // above the indicator.
        container.addView(pager, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        SimpleViewPagerIndicator indicator = (SimpleViewPagerIndicator) findViewById(R.id.page_indicator);
        indicator.setViewPager(pager, 0);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActionBar().setTitle(mTitles[position]);
            }
        });
        // onPageSelected is not called for the starting page, so the first title is set by hand.
        actionBar.setTitle(mTitles[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class HelpPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return TOPICS.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, because instantiateItem returns the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.help_feature_fragment, container, false);
            WebView webView = (WebView) page.findViewById(R.id.help_feature_frag_webview);
            webView.loadData("<html><body><h3>" + mTitles[position] + "</h3><p>" + getString(TOPICS[position])
                    + "</p></body></html>", "text/html", "UTF-8");
            // The adapter must add the page to the container itself; ViewPager does not do it.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added in instantiateItem, so a page the user returns to is inflated
            // and loaded again.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }
}
