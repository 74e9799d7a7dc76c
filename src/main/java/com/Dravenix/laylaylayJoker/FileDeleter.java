package com.Dravenix.laylaylayJoker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener whether it is gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread once the delete has finished.
        listener.onDeleted(deleted);
    }
}
