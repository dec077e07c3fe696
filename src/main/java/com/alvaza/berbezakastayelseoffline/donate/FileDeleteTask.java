/*
 * Each execute runs one File.delete on a new thread and posts the boolean result to the main
 * looper, so the callback runs on the UI thread. Calls do not wait for each other, and their
 * callbacks may arrive in any order.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a worker thread and reports the result on the main thread.
 */
public class FileDeleteTask {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        // Bound to the main looper rather than the caller's looper, so execute works from any
        // thread, including one without a looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // false both when the file did not exist and when it could not be removed.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(success);
                    }
                });
            }
        }).start();
    }
}
