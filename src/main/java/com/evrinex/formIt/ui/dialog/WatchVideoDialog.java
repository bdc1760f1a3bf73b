/*
 * Prompts the user to watch a video and clears the first_after_80 flag in the activity's private
 * preferences. The flag is written false as soon as the dialog is built, through the overridden
 * setCanceledOnTouchOutside, and again when either button is pressed. The watch button also opens
 * the fixed address with an ACTION_VIEW intent.
 */
package com.evrinex.formIt.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evrinex.formIt.R;

public class WatchVideoDialog extends Dialog implements android.view.View.OnClickListener{

    Context context;
    final String whatsNewURL = "https://youtu.be/fYv1BbCCbpQ";

    TextView cancelBtn, watchBtn;
    SharedPreferences prefs;

    public WatchVideoDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The context must be an Activity, or this cast throws; prefs must be set before the
        // setCanceledOnTouchOutside call below, whose override writes to it.
        prefs = ((Activity)(context)).getPreferences(Context.MODE_PRIVATE);
        View v = getLayoutInflater().inflate(R.layout.dialog_watch_video, null);
        cancelBtn = (TextView) v.findViewById(R.id.watch_cancel_btn);
        watchBtn = (TextView) v.findViewById(R.id.watch_video_btn);
        cancelBtn.setOnClickListener(this);
        watchBtn.setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(v);
        // Let the dialog wrap its content
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watch_cancel_btn:
                // commit writes synchronously, so the flag is stored before the dialog closes.
                prefs.edit().putBoolean("first_after_80", false).commit();
                dismiss();
                break;
            case R.id.watch_video_btn:
                Uri uri = Uri.parse(whatsNewURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Needs an app that handles the view intent; otherwise startActivity throws
                // ActivityNotFoundException and the lines after it do not run.
                context.startActivity(intent);
                dismiss();
                prefs.edit().putBoolean("first_after_80", false).commit();
                break;
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        prefs.edit().putBoolean("first_after_80", false).commit();
    }
}
