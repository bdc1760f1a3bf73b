package com.evrinex.formIt.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrinex.formIt.R;

/**
 * Prompts user to save if there is a change to the open Sketch
 *
 * Listeners: FileStateListener interface, see below
 */

public class SaveDialog extends DialogFragment {
    /**
     * Interface for receiving events about this dialog
     */
    FileStateListener mListener;

    // This is the type of dialog window
    private int mDialogType = 0;
    // dialog subviews
    private Button saveButton = null;
    private Button saveACopyButton = null;
    private Button doNotSaveButton = null;

    public static int NEW_FILE_SAVE_DIALOG_TYPE = 1;
    public static int AVAILABLE_FILE_SAVE_DIALOG_TYPE = 2;


    /**
     * The type must be set before onCreateView runs. Only NEW_FILE_SAVE_DIALOG_TYPE changes the
     * layout; any other value, including the default 0, shows all three buttons.
     */
    public SaveDialog( int dialogType ) {
        this();
        Bundle arguments = new Bundle();
        arguments.putInt("dialogType", dialogType);
        setArguments(arguments);
    }

    /**
     * Used by the system when it re-creates the dialog, for example after a rotation. The type
     * comes back from the arguments, and the listener is the activity showing the dialog.
     */
    public SaveDialog() {
        // Set the style to have no dialog header
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Set this before any button can be tapped. The click handlers call mListener without a null
     * check.
     */
    public void setFileSaveListener( FileStateListener listener ) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.save_dialog, container, false);
        if (getArguments() != null) {
            mDialogType = getArguments().getInt("dialogType");
        }
        if (mListener == null) {
            mListener = (FileStateListener) getActivity();
        }

        saveButton = (Button) view.findViewById( R.id.button_save );
        saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View aView ) {
                mListener.onFileSave();
            }
        } );

        saveACopyButton = (Button) view.findViewById( R.id.button_save_a_copy );
        saveACopyButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View aView ) {
                mListener.onFileSaveAsCopy();
            }
        } );

        doNotSaveButton = (Button) view.findViewById( R.id.button_do_not_save );
        doNotSaveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View aView ) {
                mListener.onFileDoNotSave();
            }
        } );

        // Checking to see what type of save dialog we want to open
        if (mDialogType == NEW_FILE_SAVE_DIALOG_TYPE) {
            // Removing replication of file when it has not been
            // saved
            saveACopyButton.setVisibility(View.GONE);

            // Also hides the separator next to the copy button, so no empty gap is left behind.
            View buttonLine = view.findViewById(R.id.button_save_a_copy_empty_view);
            buttonLine.setVisibility(View.GONE);
        }
        return view;
}

    /**
     * Each method matches one button. The dialog never dismisses itself on these taps, so the
     * listener decides when to close it.
     */
    public interface FileStateListener {
        void onFileSave();
        void onFileSaveAsCopy();
        void onFileDoNotSave();
    }
}
