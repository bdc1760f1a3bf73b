/*
 * Hosts a DrawerLayout whose left list chooses the fragment in the content frame: position 0 shows
 * a new GalleryFragment and any other position a SettingsFragment. Each swap replaces the frame's
 * fragment under a tag equal to its class name, which lets a recreated activity find the restored
 * gallery instead of making a new one. The activity keeps a reference to the gallery only while
 * the gallery is shown, so onSaveEnd can be passed on to it. The action bar's home button toggles
 * the drawer instead of navigating up.
 */
package com.evrinex.formIt.ui.navigationdrawer;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrinex.formIt.BaseActivity;
import com.evrinex.formIt.GalleryFragment;
import com.evrinex.formIt.R;

/**
 * The launcher: a navigation drawer whose items (R.array.main_menu_drawer_array) show the gallery
 * or the settings in the content frame. The app's home button opens and closes the drawer.
 */
public class FormitNavigationDrawer extends BaseActivity {

    /**
     * Must match the gallery's place in R.array.main_menu_drawer_array.
     */
    private static final int ITEM_GALLERY = 0;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Null while settings are shown, and after a restore in which no fragment with the gallery's
     * tag is found.
     */
    private GalleryFragment mGalleryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formit_navigation_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        final String[] items = getResources().getStringArray(R.array.main_menu_drawer_array);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.navigation_drawer_list_item, R.id.formit_navigation_drawer_item_text, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills the text and may reuse convertView, so the icon is set or
                // cleared on every call; without the else branch, a reused gallery row would leave
                // its icon on other items.
                View row = super.getView(position, convertView, parent);
                ImageView icon = (ImageView) row.findViewById(R.id.formit_navigation_drawer_item_icon);
                // Only the gallery has an icon.
                if (position == ITEM_GALLERY) {
                    icon.setImageResource(R.drawable.navigation_drawer_gallery_icon_normal);
                } else {
                    icon.setImageDrawable(null);
                }
                return row;
            }
        });
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // On a fresh start the gallery is chosen. After recreation the fragment manager restores
        // the frame itself, so only the reference is looked up.
        if (savedInstanceState == null) {
            selectItem(ITEM_GALLERY);
        } else {
            mGalleryFragment = (GalleryFragment) getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());
        }
    }

    private void selectItem(int position) {
        Fragment fragment;
        ActionBar actionBar = getActionBar();
        if (position == ITEM_GALLERY) {
            // Choosing the gallery again always makes a new fragment instead of reusing the
            // current one.
            mGalleryFragment = new GalleryFragment();
            fragment = mGalleryFragment;
        } else {
            // The gallery puts its sort list in the action bar; the other screens show their title.
            mGalleryFragment = null;
            fragment = new SettingsFragment();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title is the drawer item's text at this position.
            actionBar.setTitle(mDrawerList.getAdapter().getItem(position).toString());
        }
        // The class-name tag is the one onCreate uses to look the gallery up again.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, fragment.getClass().getName()).commit();
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Checks and toggles the start edge, where the drawer list sits.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The editor saves in the background after it returns here; the gallery then lists the file.
     */
    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (mGalleryFragment != null) {
            // Passed on only while the gallery is the screen being shown.
            mGalleryFragment.onSaveEnd();
        }
    }

    /**
     * The settings screen of the drawer.
     */
    public static class SettingsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the view to the container
            // itself.
            return inflater.inflate(R.layout.settings_layout, container, false);
        }
    }
}
