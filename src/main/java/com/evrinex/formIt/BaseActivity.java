package com.evrinex.formIt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.evrinex.FormitApp;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.ui.dialog.DialogID;
import com.evrinex.formIt.util.Logger;

/**
 *
 * Base activity that handles commonly used stuff like showing standard progress dialogs for Formit
 *
 */
public class BaseActivity extends Activity implements FormitApp.AppStateListener {

    ProgressDialog progressDialog;

    // Bundle field names for the progress dialog arguments.
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once and handed back by onCreateDialog, so hideProgressDialog can query it even
        // before the dialog is first shown.
        progressDialog = new ProgressDialog( this);
    }

    // Display the progress dialog with the title and message text.
    protected void showProgressDialog(String title, String message) {
        // Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            showDialog(DialogID.DIALOG_PROGRESS.ordinal(), args);
        }
    }

    // Dismiss the progress dialog if it is showing.
    protected void hideProgressDialog() {
        // dismissDialog throws if this ID was never shown, so it is only called while the dialog
        // is visible.
        if (progressDialog.isShowing())
            dismissDialog(DialogID.DIALOG_PROGRESS.ordinal());
    }

    @Override
    public void onSaveBegin() {
        showProgressDialog("", getString(R.string.msg_saving));
    }

    @Override
    public void onSaveEnd() {
        hideProgressDialog();
    }

    @Override
    public void onTakeScreenshotBegin() {
        showProgressDialog("", getString(R.string.msg_taking_screenshot));
    }

    @Override
    public void onTakeScreenshotEnd() {
        hideProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FormitApp.addListener(this);

        Logger.debug("onResume: state=" + FormitApp.getAppState());
        // Listeners are detached while paused, so a save or screenshot that began meanwhile is
        // picked up from the app state here.
        switch (FormitApp.getAppState()) {
        case SAVING:
            showProgressDialog("", getString(R.string.msg_saving));
            break;
        case TAKING_SCREENSHOT:
            showProgressDialog("", getString(R.string.msg_taking_screenshot));
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FormitApp.removeListener(this);
        hideProgressDialog();
    }

    // Return a dialog of the requested type.
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DialogID.DIALOG_PROGRESS.ordinal())
            return progressDialog;

        return super.onCreateDialog(id);
    }

    // Restore the progress dialog title and message text.
    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog, final Bundle args) {
        if (id == DialogID.DIALOG_PROGRESS.ordinal()) {
            final ProgressDialog progressDialog = (ProgressDialog) dialog;
            final String title = args.getString( ARG_TITLE);
            final String message = args.getString( ARG_MESSAGE);
            progressDialog.setCancelable( false);
            // Title and message must be non-null. An empty string keeps the text the dialog
            // already holds, which is how callers leave the title unset.
            if (title.length() > 0) {
                progressDialog.setTitle( title);
            }
            if (message.length() > 0) {
                progressDialog.setMessage( message);
            }
        }
        super.onPrepareDialog( id, dialog, args);
    }

    // Return true if the user is signed in.
    protected boolean isUserSignedIn() {
        // If we got a stored token from last time, use that
        final OAuthTokenStorage.TokenInfo tokenInfo = OAuthTokenStorage.getTokenInfo();
        // The user counts as signed in only with a stored token that has not expired and a session
        // handler that has not expired.
        if (tokenInfo != null
                && !OAuthTokenStorage.TokenExpired()
                && !OAuthTokenStorage.sessionHandlerExpired()) {
            return true;
        }

        return false;
    }
}
