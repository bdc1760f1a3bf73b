/*
 * Shows, over the given activity, the Google Play Services error dialog for an availability error
 * code, using request code 0.
 */
package com.evrinex.formIt.google_services;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleServicesHelper {

    public static void showGoogleServicesUnavailableDialog(Activity activity, int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);
        if (errorDialog != null) {
            errorDialog.show();
        }
    }
}
