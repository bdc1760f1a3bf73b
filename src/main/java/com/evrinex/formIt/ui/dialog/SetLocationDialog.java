/*
 * Offers a choice between closing and picking a location on a map. Pressing set location raises a
 * static flag. It then either starts MapActivity from the editor activity, seeded with the active
 * sun data's latitude and longitude when there is any, or shows the services-unavailable dialog
 * with the availability result code. The dialog closes in both cases.
 */
package com.evrinex.formIt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.SunSaveData;
import com.evrinex.formIt.google_services.GoogleServicesHelper;
import com.evrinex.formIt.google_services.GoogleServicesManager;
import com.google.android.gms.maps.model.LatLng;

public class SetLocationDialog  extends Dialog implements android.view.View.OnClickListener{

    Context context;
    /**
     * Public and static, so it outlives the dialog; this class sets it to true and never clears
     * it.
     */
    public static boolean isComingFromSetLocation = false;

    TextView cancelBtn, setlocationBtn;

    public SetLocationDialog(Context context) {
        super(context);
        this.context = context;
        // Window features must be requested before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = getLayoutInflater().inflate(R.layout.dialog_setlocation, null);
        cancelBtn = (TextView) v.findViewById(R.id.location_cancel_btn);
        setlocationBtn = (TextView) v.findViewById(R.id.setlocation_btn);
        cancelBtn.setOnClickListener(this);
        setlocationBtn.setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(v);
        // Let the dialog wrap its content
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_cancel_btn:
                dismiss();
                break;
            case R.id.setlocation_btn:
                // Set before the availability check, so it is true even when the map cannot be
                // shown.
                isComingFromSetLocation = true;
                GoogleServicesManager googleServices = GoogleServicesManager.getInstance();
                if (googleServices.isAvailable()) {
                    Intent i = new Intent( context, MapActivity.class);
                    SunSaveData ssd = FormItCore.inst().nativeGetActiveSunSaveData();
                    // With no active sun data, the map opens without a preselected location.
                    if (ssd != null) {
                        i.putExtra(MapActivity.PARAM_SELECTED_LOCATION, new LatLng( ssd.mLatitude, ssd.mLongitude));
                    }
                    // Started from the editor activity so that it, not this dialog, receives the
                    // result, with the map request code.
                    SketchEditorActivity.sketchEditorActivity.startActivityForResult(i, SketchEditorActivity.REQUEST_CODE_MAP);
                } else {
                    GoogleServicesHelper.showGoogleServicesUnavailableDialog(SketchEditorActivity.sketchEditorActivity, googleServices.isAvailableResultCode() );
                }
                // Both branches reach this, so the dialog never stays open after the set location
                // button is pressed.
                dismiss();
                break;
        }
    }
}
