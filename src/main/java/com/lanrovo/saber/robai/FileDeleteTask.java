/*
 * Deletes files on a background thread as an AsyncTask, then reports to the optional callback on
 * the main thread. The result is true only if every given path was deleted, so calling it with no
 * paths at all gives true.
 */
package com.lanrovo.saber.robai;

import android.os.AsyncTask;

import java.io.File;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A failed delete does not stop the loop, so the remaining paths are still tried.
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onResult(success);
    }
}
