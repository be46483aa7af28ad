package com.cyvolor.ajah43;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache (implemented by AudioCacheService). Keys are track
 * URIs.
 */
public interface AudioCacheApi {
  void switchToFile(String filename);

  void loadAndMerge(String filename);

  boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean download(String uri);

  void cancelDownload(String uri);

  boolean deleteFile(String uri);

  CacheItem getCacheItem(String uri);

  boolean isTracked(String uri);

  boolean isDownloaded(String uri);

  /** Full path of a cached file, from its CacheItem.fileName. */
  String getFilePath(String fileName);

  /** Sets the saved playback position (ms). */
  void setProgress(String uri, int progress);

  void setStatus(String uri, CacheItem.CacheState state);

  void setDownloaded(String uri, boolean downloaded);
}
