/*
 * Hosts a shared ColorEditor view seeded with the color passed in by the caller, and tracks the
 * latest color through the editor's change listener. A spinner in the action bar switches the
 * editor between its two panels. Saving returns the latest color as COLOR_NEW_RESULT, and every
 * other exit returns RESULT_CANCELED. Before this screen goes away the editor is detached from the
 * layout and loses its listener, so the shared instance can be attached again later.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cyvatro.sketchbook.coloreditor.ColorEditor;
import com.cyvatro.sketchbook.colormanager.ColorManager;
import com.evrinex.FormitApp;
import com.evrinex.formIt.R;

public class EditMaterialColorActivity extends Activity {
	private ColorEditor mEditor;
	private LinearLayout mColorEditorParent;
	/**
	 * Starts as the incoming color and follows every change the editor reports.
	 */
	private int mCurrentColor = 0;
	private ColorManager mColorManager;
	private ColorEditor.OnColorChangedListener mColorChangedListener = null;
	
	private void setColorValues(int aColor) {
		mCurrentColor = aColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_edit_color_layout);

		// Set action bar configuration
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(Boolean.FALSE);
		actionBar.setDisplayHomeAsUpEnabled(Boolean.TRUE);
		actionBar.setTitle(" ");
		actionBar.setCustomView(R.layout.action_bar_edit_color_spinner);
		actionBar.setDisplayShowCustomEnabled(Boolean.TRUE);

		// Create the adapter to setup the spinner layout and color panel
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.edit_material_color_array, android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner) actionBar.getCustomView().findViewById(R.id.color_spinner);

		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);

		// Set the item selected listener for the spinner
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// switch the color editor panel to match the spinner selection
				switch (position) {
				case 0:
					mEditor.switchPanel(1);
					break;
				case 1:
					mEditor.switchPanel(0);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// no-op
			}
		});

		Bundle extras = getIntent().getExtras();

		// The color manager, the editor and the listener are set up only when extras are present.
		if(extras != null) {
			// Create the color editor
			mColorManager = ColorManager.getColorManager();

			// The color manager is initialized only on its first use.
			if (!mColorManager.initialized()) {
				mColorManager.initialize();
			}

			// The editor is fetched through getInstance with the application context, not this
			// activity.
			mEditor = ColorEditor.getInstance(FormitApp.getAppContext());
			mCurrentColor = extras.getInt(BaseEditMaterialActivity.COLOR_PREVIOUS_RESULT);
			// The manager is seeded with the incoming color.
			mColorManager.updateColor(mCurrentColor);

			mColorChangedListener = new ColorEditor.OnColorChangedListener() {
				public void onColorChanged(int aColor) {
					setColorValues(aColor);
				}
			};
			mEditor.setOnColorChangedListener(mColorChangedListener);
			mColorEditorParent = (LinearLayout) findViewById(R.id.color_view_group_layout);
			// The shared editor is attached to this layout. An Android view can have only one
			// parent, so recycle must remove it before another screen can add it.
			mColorEditorParent.addView(mEditor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_material_color_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.material_color_edit_save:
			finishWithResult();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void recycle() {
		// Undoes the set-up from onCreate: the listener is removed and the editor is detached from
		// this layout.
		mEditor.removeOnColorChangedListener(mColorChangedListener);
		mColorEditorParent.removeAllViews();
	}

	@Override
	public void finish() {
		// Home and back cancel, and the editor is still detached.
		setResult(RESULT_CANCELED);
		recycle();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A re-creation, such as a rotation, ends this screen without finish, so the shared
		// editor is detached here for the next one.
		if (!isFinishing() && mEditor != null) {
			recycle();
		}
		super.onDestroy();
	}

	private void finishWithResult() {
		Intent data = new Intent();
		
		// The latest color from the listener is returned; super.finish is then used so the
		// overridden finish cannot turn this into a cancel.
		data.putExtra(BaseEditMaterialActivity.COLOR_NEW_RESULT, mCurrentColor);

		setResult(RESULT_OK, data);

		recycle();
		super.finish();
	}
}
