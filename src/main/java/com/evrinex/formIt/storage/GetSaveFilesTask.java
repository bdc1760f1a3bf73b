/*
 * Calls FileHelper.getSaveFiles off the main thread between two listener callbacks, both run on
 * the UI thread, and keeps the list in a field in between. The listener must be non-null, since
 * both callbacks call it without a check.
 */
package com.evrinex.formIt.storage;

import android.os.AsyncTask;

import com.evrinex.formIt.util.FileHelper;

import java.util.ArrayList;

/**
 * Scans the save folder in the background and hands the sketches found to the listener on the UI
 * thread.
 */
public class GetSaveFilesTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        public void onPreExecute();
        public void onPostExecute(ArrayList<SaveFile> saveFiles);
    }

    private final Listener listener;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    private ArrayList<SaveFile> saveFiles;

    public GetSaveFilesTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        saveFiles = FileHelper.getSaveFiles();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onPostExecute(saveFiles);
    }
}
