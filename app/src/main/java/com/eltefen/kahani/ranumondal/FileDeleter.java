/*
 * Only the first path given to execute is used; the callback hears false when the file was missing
 * or could not be deleted, and must not be null.
 */
package com.eltefen.kahani.ranumondal;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result back on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }

}
