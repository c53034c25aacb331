/*
 * Deletes the given paths on a background thread and hands one overall result to the listener on
 * the main thread.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute off the main thread and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteResultListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteResultListener listener;

    public FileDeleteTask(FileDeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failed delete makes the whole result false, and File.delete also fails for a path
        // that does not exist; with no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (null != listener) listener.onFileDeleted(success);
    }
}
