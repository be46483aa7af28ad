package com.cyvolor.ajah43;

/**
 * Receives the tags of a file or asset lookup on the UI thread.
 */
public interface InfoCallback {
  /** info is null when no tags could be read. */
  void onTrackInfo(TrackInfo info);
}
