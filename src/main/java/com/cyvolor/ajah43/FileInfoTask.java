package com.cyvolor.ajah43;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file ("/path" or "file:///path") or of an http(s) URL in the
 * background, then hands them to the callback on the UI thread (null when none could be read).
 */
public class FileInfoTask extends InfoTask<String, TrackInfo> {
  private final InfoCallback callback;

  public FileInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    String uri = uris[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else if (uri.startsWith("file://")) {
        retriever.setDataSource(uri.substring("file://".length()));
      } else {
        retriever.setDataSource(uri);
      }
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
      }
    }
  }

  /** Not called after cancel: AsyncTask calls onCancelled instead. */
  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
