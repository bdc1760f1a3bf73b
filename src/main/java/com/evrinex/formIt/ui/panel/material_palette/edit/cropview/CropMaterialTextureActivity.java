/*
 * Lets the user crop a texture image and set the real-world width and height the cropped part
 * should span. Setup reads the image path and any earlier scale from the launching intent. A
 * rectangle-change listener and two text watchers keep width and height in the rectangle's aspect
 * ratio. mScaleX and mScaleY hold feet and are shown in meters or feet depending on the native
 * unit system. The crop menu item checks both fields, writes the cropped image as a PNG to a
 * temporary path and returns the path and scales in the result intent. finish recycles the loaded
 * bitmap.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit.cropview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.panel.material_palette.edit.EditMaterialTextureActivity;
import com.evrinex.formIt.util.BitmapHelper;
import com.evrinex.formIt.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CropMaterialTextureActivity extends Activity {
    private static final String TAG = CropMaterialTextureActivity.class.getSimpleName();

    /**
     * Upper limits for one dimension: 10000 ft divided by kMeterInFeet is about 3048 m, so both
     * limits describe the same length.
     */
    private final double MAX_FEET_SCALE = 10000;
    private final double MAX_METERS_SCALE = 3048.0;
    /**
     * Feet in one meter: multiplying a meter value by this gives feet, and dividing a feet value
     * by it gives meters.
     */
    private static final double kMeterInFeet = 3.2808399;
    /**
     * True when the native unit system type is greater than zero; it picks the display unit, the
     * unit labels and which error strings are shown.
     */
    private boolean mUnitTypeIsMetric;
    /**
     * Dimension the user last entered validly; when the rectangle is resized, that dimension keeps
     * its value and the other is recomputed from the new aspect ratio.
     */
    private MeasureType mLastMeasure = MeasureType.WIDTH;

    private EditText mEditTextWidth;
    private EditText mEditTextHeight;
    private CropImageView mCropImageView = null;
    private CropRectangleView cropRectangleView = null;

    /**
     * Current scales in feet, as valueInFeet and valueAsUnitString treat them; the orig pair keeps
     * the starting values so a reset can restore them.
     */
    private double mScaleX;
    private double mScaleY;
    private double mOrigScaleX;
    private double mOrigScaleY;

    private Bitmap m_bitmap;

    /**
     * Kept as fields so the setXNoWatcher methods can remove and re-add the very same listener
     * instance.
     */
    private MeasureWatcher mHeightWatcher = new MeasureWatcher(MeasureType.HEIGHT);
    private MeasureWatcher mWidthWatcher = new MeasureWatcher(MeasureType.WIDTH);
    /**
     * Dimension whose entry is currently rejected, or null when both are accepted; doCropImage
     * refuses to crop while it is set.
     */
    private MeasureType mInvalidMeasure = null;
    private enum MeasureType {
        WIDTH,
        HEIGHT,
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropview_activity);

        initialize();
    }

    private void initialize() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.label_crop_bitmap);
        }

        // check unit type is metric or customary
        int unitType = FormItCore.inst().nativeUnitSystemGetType();
        mUnitTypeIsMetric = unitType > 0;

        //get information from previous activity
        Bundle extras = getIntent().getExtras();
        // All views and scales are set up only when the intent carries extras.
        if (extras != null) {
            String path = extras.getString(EditMaterialTextureActivity.IMAGE_PATH_KEY);
            m_bitmap = BitmapHelper.decodeFile(path);
            boolean scaleIsNew = extras.getBoolean(EditMaterialTextureActivity.SCALE_IS_NEW_KEY);
            if (scaleIsNew) {
                // A new scale starts at one display unit: 1 m becomes 3.2808399 ft in metric, 1 ft
                // otherwise.
                mScaleX = mOrigScaleX = valueInFeet(1.0);
                mScaleY = mOrigScaleY = valueInFeet(1.0);
            } else {
                mScaleX = mOrigScaleX = extras.getDouble(EditMaterialTextureActivity.SCALE_X_KEY);
                mScaleY = mOrigScaleY = extras.getDouble(EditMaterialTextureActivity.SCALE_Y_KEY);
            }

            //imageview for display bitmap
            mCropImageView = (CropImageView)findViewById(R.id.crop_imageview);
            mCropImageView.setImageResource(0);
            mCropImageView.setImageBitmap(m_bitmap);
            mCropImageView.setNeedsInitialValues(true);

            //rectangelview for user crop/change bitmap
            cropRectangleView = (CropRectangleView)findViewById(R.id.crop_rectangleview);
            cropRectangleView.setOnRectangleViewChangeListener(new CropRectangleView.OnRectangleViewChangeListener() {
                @Override
                public void onRectangleViewChanged(float aNewWidth, float aNewHeight) {
                    // Width was entered last, so mScaleX stays and mScaleY follows the ratio:
                    // mScaleX 2 ft on a 200 by 100 rectangle gives mScaleY 1 ft. If height would
                    // pass 10000 ft, it is clamped and width is recomputed from it, so the width
                    // field must be rewritten too.
                    if (mLastMeasure == MeasureType.WIDTH) {
                        mScaleY = (mScaleX * aNewHeight / aNewWidth);
                        if (mScaleY > MAX_FEET_SCALE) {
                            mScaleY = MAX_FEET_SCALE;
                            mScaleX = (mScaleY * aNewWidth / aNewHeight);
                            setWidthNoWatcher();
                            mInvalidMeasure = null;
                        } else if (mInvalidMeasure != null) {
                            setWidthNoWatcher();
                            mInvalidMeasure = null;
                        }
                        setHeightNoWatcher();
                    } else {
                        // Mirror case for height entered last: mScaleY stays, mScaleX follows the
                        // ratio and is clamped the same way.
                        mScaleX = (mScaleY * aNewWidth / aNewHeight);
                        if (mScaleX > MAX_FEET_SCALE) {
                            mScaleX = MAX_FEET_SCALE;
                            mScaleY = (mScaleX * aNewHeight / aNewWidth);
                            setHeightNoWatcher();
                            mInvalidMeasure = null;
                        } else if (mInvalidMeasure != null) {
                            setHeightNoWatcher();
                            mInvalidMeasure = null;
                        }
                        setWidthNoWatcher();
                    }
                }
            });
            cropRectangleView.setNeedsInitialValues(true);

            //add arrow for crop direction
            LinearLayout horizontalArrow = (LinearLayout)findViewById(R.id.horizontal_arrow_layout);
            horizontalArrow.bringToFront();
            LinearLayout verticalArrow = (LinearLayout)findViewById(R.id.vertical_arrow_layout);
            verticalArrow.bringToFront();

            mEditTextWidth = (EditText)findViewById(R.id.cropViewWidthValue);
            // Filling the fields through setXNoWatcher is also what first attaches the text
            // watchers, so the initial text never reaches handleInputMeasure.
            setWidthNoWatcher();
            ((TextView)findViewById(R.id.cropViewWidthUnitString)).setText(mUnitTypeIsMetric ? "m" : "ft");
            mEditTextHeight = (EditText)findViewById(R.id.cropViewHeightValue);
            setHeightNoWatcher();
            ((TextView)findViewById(R.id.cropViewHeightUnitString)).setText(mUnitTypeIsMetric ? "m" : "ft");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_material_texture_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.material_texture_reset_menu:
            resetCropView();
            break;
        case R.id.material_texture_crop_menu:
            doCropImage();
            break;
        default:
            break;
        }

        // The superclass result is returned after every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    private void doCropImage() {
        // A field blocks cropping when it is blank or is the dimension marked invalid. The dialog
        // names an empty field first, width if both are empty, and otherwise the invalid
        // dimension.
        boolean isEmptyWidthText = mEditTextWidth.getText().toString().trim().length() == 0;
        boolean isEmptyHeightText = mEditTextHeight.getText().toString().trim().length() == 0;
        boolean isValidCropViewWidth = !isEmptyWidthText && mInvalidMeasure != MeasureType.WIDTH;
        boolean isValidCropViewHeight = !isEmptyHeightText && mInvalidMeasure != MeasureType.HEIGHT;
        if (!isValidCropViewWidth || !isValidCropViewHeight) {
            if (isEmptyHeightText || isEmptyWidthText) {
                showAlertForIncorrectMeasure(isEmptyWidthText ? MeasureType.WIDTH : MeasureType.HEIGHT, true);
            } else {
                showAlertForIncorrectMeasure(isValidCropViewWidth ? MeasureType.HEIGHT : MeasureType.WIDTH, false);
            }
            return;
        }

        Intent cropIntent = new Intent();
        // Corners 0 and 2 are used as top-left and bottom-right; each is shifted by half the width
        // and height of the top_left drawable before it is passed to getCropImage.
        ArrayList<Corner> cornerList = cropRectangleView.getCornersOfRectangle();
        int topLeftCornerX = cornerList.get(0).getX();
        int topLeftCornerY = cornerList.get(0).getY();
        int bottomRightCornerX = cornerList.get(2).getX();
        int bottomRightCornerY = cornerList.get(2).getY();

        Bitmap corner = BitmapFactory.decodeResource(getResources(), R.drawable.top_left);
        View rootView = findViewById(R.id.center_crop_view_layout);
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = mCropImageView.getCropImage(topLeftCornerX + corner.getWidth()/2, topLeftCornerY + corner.getHeight()/2,
                bottomRightCornerX + corner.getWidth()/2, bottomRightCornerY + corner.getHeight()/2);

        // opOK becomes true only if compress, flush and the automatic close all finish without an
        // IOException.
        String path = FormItCore.inst().nativeGetPathWithNameForTemporalImage("png");
        boolean opOK = false;
        try {
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            opOK = true;
        } catch(IOException e) {
            Logger.error("Exception cropping picture Message: " + e.getMessage());
        }
        // The result is always RESULT_OK; success is carried in the OPERATION_RESULT_KEY flag, and
        // the texture path and scales are added only on success.
        cropIntent.putExtra(EditMaterialTextureActivity.OPERATION_RESULT_KEY, opOK);
        if (opOK) {
            cropIntent.putExtra("Texture", path).putExtra("TextureScaleX", mScaleX).putExtra("TextureScaleY", mScaleY);
        }
        setResult(Activity.RESULT_OK, cropIntent);
        finish();
    }

    /**
     * Restores the image and rectangle to their initial positions and the scales to the values
     * from setup. The fields are rewritten without watchers, so their errors are cleared and
     * nothing is re-validated.
     */
    private void resetCropView() {
        mCropImageView.setInitialImagePosition();
        cropRectangleView.setInitialRectPosition();
        mScaleX = mOrigScaleX;
        mScaleY = mOrigScaleY;
        setWidthNoWatcher();
        setHeightNoWatcher();
    }

    /**
     * Empty-field messages do not depend on units, and range messages are chosen by the unit
     * system so they match the limit the user typed against.
     */
    private String getErrorString(MeasureType aType, boolean aEmpty) {
        int resIDForIncorrectMeasure;
        if (aEmpty) {
            if (aType == MeasureType.WIDTH) {
                resIDForIncorrectMeasure = R.string.crop_error_msg_horizontal_empty;
            } else {
                resIDForIncorrectMeasure = R.string.crop_error_msg_vertical_empty;
            }
        } else if (mUnitTypeIsMetric) {
            if (aType == MeasureType.WIDTH) {
                resIDForIncorrectMeasure = R.string.crop_error_msg_horizontal_meters;
            } else {
                resIDForIncorrectMeasure = R.string.crop_error_msg_vertical_meters;
            }
        } else {
            if (aType == MeasureType.WIDTH) {
                resIDForIncorrectMeasure = R.string.crop_error_msg_horizontal_feet;
            } else {
                resIDForIncorrectMeasure = R.string.crop_error_msg_vertical_feet;
            }
        }
        return getString(resIDForIncorrectMeasure);
    }

    private void showAlertForIncorrectMeasure(MeasureType aType, boolean aEmpty) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Invalid Dimension");
        alertDialog.setMessage(getErrorString(aType, aEmpty));

        // The listener does nothing, so the button only closes the dialog.
        alertDialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    private void setErrorMessageForIncorrectMeasure(MeasureType aType, boolean aEmpty, EditText aAffectedET) {
        aAffectedET.setError(getErrorString(aType, aEmpty));
    }

    /**
     * Accepts values above zero up to the limit for the given unit: 3000 with aInFeet false
     * passes, 3100 fails, and 0 or a negative value always fails.
     */
    public boolean isValidMeasureInput(double value, boolean aInFeet) {
        double limit = aInFeet ? MAX_FEET_SCALE : MAX_METERS_SCALE;
        return (value > 0 && value <= limit);
    }

    public double valueInFeet(double aValue) {
        return mUnitTypeIsMetric ? aValue*kMeterInFeet : aValue;
    }

    /**
     * Converts feet to the display unit and rounds to one decimal: 10 ft in metric is 3.048 m,
     * Math.round(30.48) is 30, giving "3.0".
     */
    public String valueAsUnitString(double aValue) {
        double finalValue = aValue;
        if (mUnitTypeIsMetric)
            finalValue /= kMeterInFeet;
        return Double.toString(Math.round(finalValue * 10) / 10.0);
    }

    /**
     * Called for every edit of either field. Blank text is invalid and empty. Text that does not
     * parse stays 0.0, so it fails the range check as invalid but not empty. A value in range is
     * converted to feet, and the other dimension is derived from the rectangle's aspect ratio.
     * That derived value must also stay within 10000 ft. If it does not, the other dimension is
     * marked invalid, but the error appears on the edited field. Example: width 5000 ft on a 100
     * by 300 rectangle gives height 15000 ft, so HEIGHT is marked. When rejected, mScaleX and
     * mScaleY keep their last accepted values.
     */
    public void handleInputMeasure(MeasureType aType, String aValueAsString) {
        MeasureType invalidMeasure = aType;
        EditText affected;
        if (invalidMeasure == MeasureType.WIDTH)
            affected = mEditTextWidth;
        else
            affected = mEditTextHeight;

        boolean invalid = aValueAsString == null || aValueAsString.trim().length() == 0;
        boolean isEmpty = invalid;
        double value = 0.0;
        if (!invalid) {
            try {
                value = Double.parseDouble(aValueAsString);
            } catch (NumberFormatException e) {
                //we already initialized value to 0.0
            }
            // The typed value is checked in display units, so metric input is limited to 3048 and
            // customary input to 10000.
            invalid = !isValidMeasureInput(value,!mUnitTypeIsMetric);
        }

        if (!invalid) {
            value = valueInFeet(value);
            double tempV, tempH;

            if (aType == MeasureType.WIDTH) {
                tempH = value;
                tempV = value * cropRectangleView.getCurrHeight()/cropRectangleView.getCurrWidth();
                if (isValidMeasureInput(tempV, true)) {
                    mScaleX = tempH;
                    mScaleY = tempV;
                    // Only the derived field is rewritten; the edited field keeps the user's text
                    // as typed.
                    setHeightNoWatcher();
                    mLastMeasure = aType;
                } else {
                    invalid = true;
                    invalidMeasure = MeasureType.HEIGHT;
                }
            } else {
                tempV = value;
                tempH = value * cropRectangleView.getCurrWidth() / cropRectangleView.getCurrHeight();
                if (isValidMeasureInput(tempH, true)) {
                    mScaleX = tempH;
                    mScaleY = tempV;
                    setWidthNoWatcher();
                    mLastMeasure = aType;
                } else {
                    invalid = true;
                    invalidMeasure = MeasureType.WIDTH;
                }
            }
        }

        if (invalid) {
            mInvalidMeasure = invalidMeasure;
            setErrorMessageForIncorrectMeasure(invalidMeasure, isEmpty, affected);
        } else {
            mInvalidMeasure = null;
        }
    }

    /**
     * The watcher is detached while the text is set so the program's own change does not run
     * handleInputMeasure, which would set the other field again. Any error is cleared because the
     * text now comes from an accepted scale.
     */
    private void setHeightNoWatcher() {
        mEditTextHeight.removeTextChangedListener(mHeightWatcher);
        mEditTextHeight.setText(valueAsUnitString(mScaleY));
        mEditTextHeight.addTextChangedListener(mHeightWatcher);
        mEditTextHeight.setError(null);
    }

    private void setWidthNoWatcher() {
        mEditTextWidth.removeTextChangedListener(mWidthWatcher);
        mEditTextWidth.setText(valueAsUnitString(mScaleX));
        mEditTextWidth.addTextChangedListener(mWidthWatcher);
        mEditTextWidth.setError(null);
    }

    /**
     * Passes each finished edit to handleInputMeasure together with the dimension its field stands
     * for; the other two callbacks do nothing.
     */
    private class MeasureWatcher implements TextWatcher {
        private final MeasureType mMeasureType;

        public MeasureWatcher(MeasureType aMeasureType) {
            mMeasureType = aMeasureType;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(Editable s) {
            handleInputMeasure(mMeasureType,s.toString());
        }
    }

    @Override
    public void finish() {
        // Setting m_bitmap to null after recycling means a second call to finish skips this block.
        if (m_bitmap != null) {
            // The view lets go of the bitmap first, so no frame drawn while closing uses it.
            mCropImageView.setImageBitmap(null);
            m_bitmap.recycle();
            m_bitmap = null;
        }
        super.finish();
    }

}
