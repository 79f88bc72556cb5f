package com.mitetro.onahetharua;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback hears on the main thread whether all
 * of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;

        for (final String path : paths) {
            result &= new File(path).delete();
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
