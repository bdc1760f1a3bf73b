/*
 * Shows a three-button offer: not now just closes, while buy and try each pass the clicked view to
 * the listener the caller supplied and then close the dialog.
 */
package com.evrinex.formIt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.evrinex.formIt.R;

public class TryFormItProDialog extends Dialog {
    /**
     * Both listeners are called without a null check, so a null one throws when its button is
     * pressed.
     */
    public TryFormItProDialog(Context context, android.view.View.OnClickListener buyItButtonListener, android.view.View.OnClickListener tryProButtonListener){
        super(context);
        View v = getLayoutInflater().inflate(R.layout.try_formit_pro, null);
        // Requested before setContentView, as the platform requires; inflating the view above does
        // not add content to the window yet.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);

        Button notNowButton = (Button) findViewById(R.id.try_pro_not_now);
        Button buyItButton = (Button) findViewById(R.id.try_pro_buyit);
        Button tryProForFreeButton = (Button) findViewById(R.id.try_pro_for_free);

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        buyItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyItButtonListener.onClick(view);
                dismiss();
            }
        });
        tryProForFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryProButtonListener.onClick(view);
                dismiss();
            }
        });

     }

    @Override
    public void onBackPressed() {
        // The explicit dismiss closes the dialog even if it has been made non-cancelable, when the
        // default handling alone would not.
        super.onBackPressed();
        this.dismiss();
    }
}
