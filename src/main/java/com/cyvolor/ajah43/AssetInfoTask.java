package com.cyvolor.ajah43;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset in the background, then hands them to the callback on the UI thread
 * (null when none could be read). The descriptor is closed once the lookup has run.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
  private final InfoCallback callback;

  public AssetInfoTask(InfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
    AssetFileDescriptor afd = descriptors[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
      }
      try {
        afd.close();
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
