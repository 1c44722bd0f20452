/*
 * Started with execute(paths...): doInBackground deletes the files on a worker thread, then
 * onPostExecute hands the result to the callback on the main thread, and a null callback drops it.
 */
package com.priteren.panduaniduladha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether every one of
 * them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Result of the delete. */
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Passing no paths counts as failure, while a path that is already missing counts as
        // deleted, so only a failed delete of an existing file makes the result false.
        boolean success = paths.length > 0;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
