// The start: runs the app as Robolectric would on a device (FormitApp, then the launcher
// activity), with the stand-ins of stubs/ in place, and saves a screenshot of what shows to
// target/start.png. Robolectric runs only inside its own runner, so main() hands this class to it;
// it checks nothing and is not one of the tests.
package com.evrinex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evrinex.formIt.ui.navigationdrawer.FormitNavigationDrawer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        FormitNavigationDrawer launcher = Robolectric.buildActivity(FormitNavigationDrawer.class).setup().get();
        ShadowLooper.idleMainLooper();

        View decor = launcher.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The launcher shows; screenshot: " + file.getAbsolutePath());
    }
}
