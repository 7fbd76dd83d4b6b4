/*
 * Deletes files on a background thread and reports one overall result on the main thread; a path
 * that already does not exist counts as deleted.
 */
package nl.brinebex.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The callback gets true only when every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete only marks the result, and the loop still tries the remaining paths:
            // with three paths and the second stuck, the first and third are removed and false is
            // reported.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed, and the deletes then run without any report.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
