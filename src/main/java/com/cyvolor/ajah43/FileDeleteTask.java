package com.cyvolor.ajah43;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the outcome on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleted(boolean fileDeleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onDeleted(deleted);
  }
}
