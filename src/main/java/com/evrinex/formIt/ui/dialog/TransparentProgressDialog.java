/*
 * Sets up a styled dialog whose only content is an ImageView, then starts an endless rotation of
 * it each time show is called.
 */
package com.evrinex.formIt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.evrinex.formIt.R;

/**
 * A spinner with no frame: the given drawable turns in the middle of the screen until dismissed.
 * It can't be cancelled by the user.
 */
public class TransparentProgressDialog extends Dialog {

    private final ImageView spinner;

    public TransparentProgressDialog(Context context, int resourceIdOfImage) {
        super(context, R.style.TransparentProgressDialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);
        setTitle(null);
        setCancelable(false);
        // With setCancelable(false) and no cancel listener, back presses leave the dialog open;
        // only dismiss closes it.
        setOnCancelListener(null);
        spinner = new ImageView(context);
        spinner.setImageResource(resourceIdOfImage);
        setContentView(spinner);
    }

    @Override
    public void show() {
        super.show();
        // Pivots at half of the view's own width and height, so the image turns about its centre.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        // One full turn every 3000 ms at even speed, repeated until dismissed.
        anim.setDuration(3000);
        // Started after super.show, so every show restarts the spin from 0 degrees.
        spinner.setAnimation(anim);
        spinner.startAnimation(anim);
    }
}
