package com.velvino.lgujihanaudyofln;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells the callback on the main thread. */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        /** result is true when every file was deleted. */
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
