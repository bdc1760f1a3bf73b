/*
 * Checks the app's first screens. The launcher opens on the gallery, and its two-entry drawer
 * swaps the content frame between gallery and settings. Its new-sketch menu item starts the
 * editor. These tests use the plain Robolectric runner and drain the main looper with
 * idleMainLooper after each step.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.ui.navigationdrawer.FormitNavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheGallery() {
        // setup drives the launcher to resumed, and idling then lets queued fragment work finish
        // so the content frame holds the gallery.
        FormitNavigationDrawer launcher = Robolectric.buildActivity(FormitNavigationDrawer.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.content_frame) instanceof GalleryFragment);
        assertNotNull(launcher.findViewById(R.id.gridview));
        // The shadow engine records calls by name, so this shows that starting the launcher also
        // starts the engine.
        assertTrue(ShadowFormItCore.wasCalled("nativeAppStart"));

        // The drawer offers the gallery and the settings.
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        assertEquals(2, drawer.getAdapter().getCount());
        // Entry 1 puts the settings fragment in the content frame and sets the action bar title to
        // the settings string; entry 0 then puts the gallery back.
        shadowOf(drawer).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FormitNavigationDrawer.SettingsFragment);
        assertEquals(launcher.getString(R.string.navigation_drawer_menu_settings), launcher.getActionBar().getTitle());
        shadowOf(drawer).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.content_frame) instanceof GalleryFragment);
    }

    @Test
    public void newSketchOpensTheEditorAndBackReturns() {
        FormitNavigationDrawer launcher = Robolectric.buildActivity(FormitNavigationDrawer.class).setup().get();
        ShadowLooper.idleMainLooper();

        shadowOf(launcher).clickMenuItem(R.id.new_button);
        // Robolectric records the started intent instead of launching it, so the editor is built
        // by hand from that same intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SketchEditorActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<SketchEditorActivity> controller = Robolectric.buildActivity(SketchEditorActivity.class, started).setup();
        SketchEditorActivity editor = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_control_toolbar_layout).getVisibility());
        // A new sketch opens with the engine set up and default levels created.
        assertTrue(ShadowFormItCore.wasCalled("nativeInitFyApp"));
        assertTrue(ShadowFormItCore.wasCalled("nativeCreateDefaultLevels"));

        // Nothing changed, so back finishes at once with RESULT_CANCELED and asks no save
        // question.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
