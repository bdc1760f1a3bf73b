/*
 * Gives the Robolectric tests a common base: a step before each test that deletes files in the
 * save folder, and static helpers that build engine-made sketches, read queued cloud operations,
 * tap popup entries and deliver engine notifications. Tests set up files, act on the UI, then wait
 * with waitFor. It alternates running the main looper with real sleeps, so background threads can
 * finish between checks.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.core.notifications.NotificationObserverAdapter;
import com.evrinex.formIt.util.Config;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Shared by the tests: every test starts with an empty save folder, as on a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void emptySaveFolder() {
        File folder = new File(Config.SAVE_FILE_LOCATION);
        // Creating the folder first makes listFiles return an array rather than null on a fresh
        // run.
        folder.mkdirs();
        for (File file : folder.listFiles()) {
            // Only plain files are deleted; subfolders and their contents stay.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * A sketch saved earlier by the engine, with the given address.
     */
    static String sketch(String name, String address) {
        String path = Config.SAVE_FILE_LOCATION + "/" + name + ".axm";
        FormItCore.inst().nativeCreateDefaultLevels();
        FormItCore.inst().nativeSetBuildingAddress(address);
        ByteArrayOutputStream preview = new ByteArrayOutputStream();
        // A blank 40x20 PNG is passed to the save as the sketch's preview bytes.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, preview);
        FormItCore.inst().nativeSaveModel(path, true, preview.toByteArray(), true, false);
        // The returned path is SAVE_FILE_LOCATION plus "/", the name and ".axm", which tests then
        // pass to the app as the sketch's path.
        return path;
    }

    /**
     * The queued cloud operations, oldest first, each as its stored JSON.
     */
    static List<String> pendingOperations(Context context) {
        List<String> operations = new ArrayList<String>();
        File file = context.getDatabasePath("PendingOperations.db");
        // Without a database file nothing has been queued, and opening a missing file read-only
        // would fail, so an empty list is returned instead.
        if (!file.exists()) {
            return operations;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The order comes from the id column alone.
        Cursor cursor = db.rawQuery("select operation from pending_operations order by id", null);
        while (cursor.moveToNext()) {
            operations.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return operations;
    }

    /**
     * The row of the open custom popup menu with this title, as a person sees and taps it.
     */
    static CheckedTextView popupRow(Activity activity, String title) {
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // Fails the test if the latest popup window is not showing; if no popup was ever shown,
        // this throws NullPointerException instead.
        assertTrue(window.isShowing());
        // The content must be a ScrollView whose first child is a LinearLayout of CheckedTextView
        // rows; any other layout throws ClassCastException.
        LinearLayout rows = (LinearLayout) ((ScrollView) window.getContentView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) rows.getChildAt(i);
            // The first row whose text equals the title exactly is returned.
            if (row.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Taps the toolbar button, then the item of the popup menu that it opens.
     */
    static void popupItem(Activity activity, int button, int item) {
        activity.findViewById(button).performClick();
        // Clicking the button is expected to show a PopupMenu, and the latest one shown is the one
        // used.
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The click goes straight to the menu's listener rather than through a tap on a view; an
        // unknown item id reaches it as null from findItem.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The engine sends a notification to every observer registered with it. */
    static void engine(Consumer<NotificationObserverAdapter> notification) {
        // Every adapter the shadow reports gets the same notification, in the order the shadow
        // returns them.
        for (NotificationObserverAdapter adapter : ShadowFormItCore.adapters()) {
            notification.accept(adapter);
        }
        // A short idle lets main-thread work posted by the observers run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds. Each advances the main looper's clock by 20 ms and then sleeps 20 ms
        // of real time for background threads, which makes about 4 seconds of real waiting. A
        // condition of true returns after one idle, which tests use to flush pending main-thread
        // work.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
