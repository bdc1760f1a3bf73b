package com.evrinex.formIt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrinex.formIt.R;
import com.evrinex.formIt.util.FileHelper;

/**
 * Dialog that lets the user rename a sketch.
 */
public class RenameDialog extends Dialog {

    /**
     * This is the original absolute path. Both the unchanged-name check and every validation run
     * compare against it.
     */
    private String mPreviousPath;
	
	public interface DialogListener {
		/**
		 * Called after the new name has passed validation, right before the dialog is dismissed
		 * @param newName
		 */
		void onValidationSuccess(String newName);
	}

	/**
	 * The listener hears only about a name that differs from the current one and passes
	 * validation. An unchanged name just closes the dialog without calling it.
	 */
	public RenameDialog(Context context, int themeId, String fileAbsPath, final DialogListener listener) {
		super(context, themeId);
		mPreviousPath = fileAbsPath;
		setContentView(R.layout.dialog_rename_sketch);
		final EditText renameSketchEditText = (EditText) findViewById(R.id.rename_sketch_edittext);
		// Input is capped at 255 characters, so longer typed or pasted text is cut before
		// validation sees it.
		renameSketchEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255) });
        String previousName = FileHelper.getFileNameFromFilePath(fileAbsPath);
        renameSketchEditText.setText( previousName );
        renameSketchEditText.setSelection(renameSketchEditText.length()); // move cursor to end

        renameSketchEditText.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Validates on every edit so feedback shows while typing. The return value is
                // ignored here; only the rename button acts on it.
                FileHelper.verifyFileNameForPath(s.toString(), mPreviousPath, RenameDialog.this.getContext(), false, renameSketchEditText);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		
		Button cancelButton = (Button) findViewById(R.id.dialog_rename_sketch_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button renameButton = (Button) findViewById(R.id.dialog_rename_sketch_rename_btn);
		renameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newName = renameSketchEditText.getText().toString();
				// if same name as previous, skip verification and just close
				if( !newName.equals( FileHelper.getFileNameFromFilePath(mPreviousPath) ) ) {
					// verify the new name before accepting it
					if( FileHelper.verifyFileNameForPath(newName, mPreviousPath, RenameDialog.this.getContext(), false, renameSketchEditText) ) {
						// The listener may be null. A valid rename still closes the dialog.
						if (listener != null) {
							listener.onValidationSuccess(newName);
						}
					} else { // failed verification so early return so dialog does not dismiss
						return;
					}
				}
				dismiss();
			}
		});
	}
}
