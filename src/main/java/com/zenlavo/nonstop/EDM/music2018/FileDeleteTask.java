package com.zenlavo.nonstop.EDM.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths it is given in the background, then tells its callback on the
 * main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
