/*
 * Edits one material identified by intent extras. It loads the material's texture, scale and color
 * from the native core, shows them, and opens texture and color sub-editors for results. Each
 * result is compared with the loaded values to set a changed flag. A menu action ends the screen
 * through finishWithResult with a ResultType and its payload, while home or back ends it with
 * RESULT_CANCELED. The texture reaches the texture editor as a temporary file path, not as bytes.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.MaterialData;
import com.evrinex.formIt.util.BitmapHelper;
import com.evrinex.formIt.util.IOUtils;
import com.evrinex.formIt.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BaseEditMaterialActivity extends Activity {

	/**
	 * The same keys are read from the launching intent and written into the result intent.
	 */
	public static final String IS_IN_SKETCH_KEY = "IS_IN_SKETCH_KEY";
	public static final String MATERIAL_HISTORY_KEY = "MATERIAL_HISTORY_KEY";
	public static final String MATERIAL_ID_KEY = "MATERIAL_ID_KEY";
	public static final String RESULT_TYPE_KEY = "RESULT_TYPE_KEY";

	public static final String TEXTURE_EDITED_RESULT = "TEXTURE_CHANGED";
	public static final String TEXTURE_FILEPATH_EDITED_RESULT = "Texture";

	public static final String TEXTURE_SCALEX_EDITED_RESULT = "TextureScaleX";
	public static final String TEXTURE_SCALEY_EDITED_RESULT = "TextureScaleY";
	public static final String COLOR_PREVIOUS_RESULT = "OldColor";
	public static final String COLOR_EDITED_RESULT = "Color";
	public static final String COLOR_NEW_RESULT = "NewColor";

	public enum ResultType {
		EDIT, DUPLICATE, DELETE, ADD_TO_LIBRARY
	}

	/**
	 * The request codes tell onActivityResult which sub-editor is answering.
	 */
	private final int REQUEST_EDIT_TEXTURE = 10;
	private final int REQUEST_EDIT_COLOR = 20;

	private String finalFilePath = null;
	private ImageView bitmapImageView = null;
	private ImageView colorImageView = null;

	private TextView emptyBitmapMsg;

	/**
	 * wasBitmapPresent keeps the state at load time and isBitmapPresent the current state;
	 * checkTextureChanged compares the two.
	 */
	private boolean isBitmapPresent = true, wasBitmapPresent;
	private int newColor = 0;

	private boolean mColorChanged = false;
	private boolean mTextureChanged = false;

	/**
	 * The old pair holds the loaded scales and the plain pair holds the latest ones from the
	 * texture editor.
	 */
	private double scaleX = 0.0, scaleY = 0.0;
	private double oldScaleX = 0.0, oldScaleY = 0.0;

	private int oldColor = 0;
	private String oldFilePath = null;

	private boolean mIsInSketch = false;
	/**
	 * Both stay -1 until read from the extras.
	 */
	private int mEditMaterialID = -1;
	private int mEditHistoryID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_edit_material_layout);

		Bundle extras = getIntent().getExtras();

		// Set action bar configuration
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(Boolean.FALSE);
			actionBar.setDisplayHomeAsUpEnabled(Boolean.TRUE);
			actionBar.setTitle(getString(R.string.edit_material_title));
		}

		// Without extras the method returns before loading data, binding views or setting
		// listeners.
		if (extras != null) {
			mIsInSketch = extras.getBoolean(IS_IN_SKETCH_KEY);
			mEditHistoryID = extras.getInt(MATERIAL_HISTORY_KEY);
			mEditMaterialID = extras.getInt(MATERIAL_ID_KEY);
		} else {
			return;
		}

		MaterialData materialData = FormItCore.inst().nativeGetMaterialData(mIsInSketch,
						mEditHistoryID, mEditMaterialID);

		// Setup the UI according to the material data
		bitmapImageView = (ImageView) findViewById(R.id.material_edit_texture_view);
		emptyBitmapMsg = (TextView) findViewById(R.id.empty_bitmap_msg);

		// A null texture means the material has a color only, and the scales stay 0.0.
		if (materialData.mTextureImage != null) {
			Bitmap textureImage = BitmapFactory.decodeByteArray(materialData.mTextureImage, 0, 
				materialData.mTextureImage.length);
			bitmapImageView.setImageBitmap(textureImage);

			bitmapImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			emptyBitmapMsg.setVisibility(View.GONE);
			wasBitmapPresent = isBitmapPresent = true;

			try {
				// the texture is handed to the texture editor through a temporary file
				File tempFile = File.createTempFile("texture_edition_data_exchange", null, getDir(null, MODE_PRIVATE));
				IOUtils.copyStream(new ByteArrayInputStream(materialData.mTextureImage), new FileOutputStream(tempFile));
				finalFilePath = tempFile.getAbsolutePath();
				oldFilePath = finalFilePath;
			} catch (IOException e) {
				Logger.debug("Can't create temporal file for inter-activity exchange of texture data.");
			}

			scaleX = materialData.mScaleX;
			scaleY = materialData.mScaleY;

			oldScaleX = scaleX;
			oldScaleY = scaleY;
		} else {
			bitmapImageView.setImageBitmap(null);
			emptyBitmapMsg.setVisibility(View.VISIBLE);
			wasBitmapPresent = false;
			isBitmapPresent = false;
		}

		bitmapImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editTextureIntent = new Intent(BaseEditMaterialActivity.this,
						EditMaterialTextureActivity.class);
				editTextureIntent.putExtra(EditMaterialTextureActivity.BITMAP_PRESENT_KEY, isBitmapPresent);
				// The texture editor is given the loaded path and scales, not earlier edits made
				// on this screen.
				if (isBitmapPresent) {
					editTextureIntent.putExtra(EditMaterialTextureActivity.IMAGE_PATH_KEY, oldFilePath);
					editTextureIntent.putExtra(EditMaterialTextureActivity.SCALE_X_KEY, oldScaleX);
					editTextureIntent.putExtra(EditMaterialTextureActivity.SCALE_Y_KEY, oldScaleY);
				}
				startActivityForResult(editTextureIntent, REQUEST_EDIT_TEXTURE);
			}
		});

		// The loaded color is packed from its four components; newColor starts equal to it, so no
		// change is seen yet.
		oldColor = Color.argb(materialData.mA, materialData.mR, materialData.mG, materialData.mB);
		newColor = oldColor;
		colorImageView = (ImageView) findViewById(R.id.material_edit_color_view);
		colorImageView.setBackgroundColor(oldColor);

		colorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editColorIntent = new Intent(BaseEditMaterialActivity.this, EditMaterialColorActivity.class);
				// The color editor is seeded with the loaded color.
				editColorIntent.putExtra(COLOR_PREVIOUS_RESULT, oldColor);

				startActivityForResult(editColorIntent, REQUEST_EDIT_COLOR);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base_edit_material_menu, menu);
		// The add-to-library item is removed after inflation, so this menu never offers the
		// ADD_TO_LIBRARY case.
		menu.removeItem(R.id.material_add_to_library_menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish is overridden below to set RESULT_CANCELED, so home discards every edit.
			finish();
			break;
		case R.id.material_duplicate_menu:
			finishWithResult(ResultType.DUPLICATE);
			break;
		case R.id.material_add_to_library_menu:
			finishWithResult(ResultType.ADD_TO_LIBRARY);
			break;
		case R.id.material_delete_menu:
			finishWithResult(ResultType.DELETE);
			break;
		case R.id.material_save_menu:
			finishWithResult(ResultType.EDIT);
			break;
		default:
			return false;
		}

		// Handled items fall through to the base class; unknown ids return false.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int aRequest, int aResult, Intent aData) {
		// A cancelled sub-editor changes nothing here.
		if (aResult == Activity.RESULT_OK) {
			switch (aRequest) {
			case REQUEST_EDIT_TEXTURE:
				// The texture editor can report that the texture was removed, which clears the
				// view and the path.
				isBitmapPresent = aData.getExtras().getBoolean(EditMaterialTextureActivity.BITMAP_PRESENT_KEY);
				if (!isBitmapPresent) {
					bitmapImageView.setImageBitmap(null);
					emptyBitmapMsg.setVisibility(View.VISIBLE);
					finalFilePath = null;
				} else {
					finalFilePath = aData.getStringExtra(TEXTURE_FILEPATH_EDITED_RESULT);
					// Missing scale extras default to 0.0. The assert that follows runs only when
					// assertions are enabled.
					scaleX = aData.getDoubleExtra(TEXTURE_SCALEX_EDITED_RESULT, 0.0);
					scaleY = aData.getDoubleExtra(TEXTURE_SCALEY_EDITED_RESULT, 0.0);
					assert (scaleX > 0 && scaleY > 0);
					if (finalFilePath != null) {
						bitmapImageView.setImageBitmap(BitmapHelper.decodeFile(finalFilePath));
						bitmapImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						emptyBitmapMsg.setVisibility(View.GONE);
					}
				}

				checkTextureChanged();

				break;
			case REQUEST_EDIT_COLOR:
				newColor = aData.getExtras().getInt(COLOR_NEW_RESULT);
				colorImageView.setBackgroundColor(newColor);
				
				// The new color is compared with the loaded one, so picking the original color
				// again clears the flag.
				mColorChanged = (newColor != oldColor);

				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Traces: texture removed from a textured material gives true; both present with the same path
	 * and scales gives false; the same path with scale 1.0 changed to 2.0 gives true; absent both
	 * times gives false.
	 */
	private void checkTextureChanged() {
		
		mTextureChanged = false;

		if (wasBitmapPresent != isBitmapPresent) {
			mTextureChanged = true;
		} else if (isBitmapPresent == true) {
			if (!java.util.Objects.equals(oldFilePath, finalFilePath)) { // Texture image changed
				mTextureChanged = true;
			} else if (oldScaleX != scaleX || oldScaleY != scaleY) { // Scale Changed
				mTextureChanged = true;
			}
		}
	}

	/**
	 * Calls super.finish directly so the overridden finish cannot replace this result with
	 * RESULT_CANCELED.
	 */
	private void finishWithResult(ResultType aType) {
		int result = Activity.RESULT_OK;
		Intent data = new Intent();
		
		data.putExtra(RESULT_TYPE_KEY, aType);
		
		if (aType == ResultType.EDIT) {
			result = populateEditIntent(data);
		} else {
			// Duplicate, delete and add-to-library always return RESULT_OK with the material's ids
			// and sketch flag.
			data
				.putExtra(MATERIAL_HISTORY_KEY, mEditHistoryID)
				.putExtra(MATERIAL_ID_KEY, mEditMaterialID)
				.putExtra(IS_IN_SKETCH_KEY, mIsInSketch);
		}

		setResult(result, data);
		super.finish();
	}
	

	/**
	 * Both flags are always written. If neither changed, the result becomes RESULT_CANCELED and
	 * the ids are left out. For example, a color change alone returns OK with the ids, the old and
	 * new colors and a null texture path.
	 */
	private int populateEditIntent(Intent aDataIntent) {
		int result = Activity.RESULT_OK;
		aDataIntent.putExtra(COLOR_EDITED_RESULT, mColorChanged);
		aDataIntent.putExtra(TEXTURE_EDITED_RESULT, mTextureChanged);
		
		if (mColorChanged || mTextureChanged) {
			aDataIntent
					.putExtra(MATERIAL_HISTORY_KEY, mEditHistoryID)
					.putExtra(MATERIAL_ID_KEY, mEditMaterialID)
					.putExtra(IS_IN_SKETCH_KEY, mIsInSketch);
		}
		else {
			result = Activity.RESULT_CANCELED;
		}

		if (mColorChanged) {
			aDataIntent.putExtra(COLOR_PREVIOUS_RESULT, oldColor).putExtra(COLOR_NEW_RESULT, newColor);
		}

		if (mTextureChanged) {
			aDataIntent.putExtra(TEXTURE_FILEPATH_EDITED_RESULT, finalFilePath)
					.putExtra(TEXTURE_SCALEX_EDITED_RESULT, scaleX).putExtra(TEXTURE_SCALEY_EDITED_RESULT, scaleY);
		} else {
			// An explicit null path is written when the texture did not change.
			aDataIntent.putExtra(TEXTURE_FILEPATH_EDITED_RESULT, (String) null);
		}

		return result;
	}

	@Override
	public void finish() {
		// Every exit that is not a menu result reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.finish();
	}

}
