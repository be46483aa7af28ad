package com.cyvolor.ajah43;

/**
 * The cache record of one track URI.
 */
public class CacheItem {
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  /** The cached file for this URI is present. */
  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  /** Bare name inside AudioCacheMap.getDirectory(). */
  public String fileName = "";
  /** Saved playback position (ms); the "restart from start" menu resets it to 0. */
  public int progress;

  /** A neutral item (not downloaded, NONE, no file), new on every call. */
  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.downloaded = downloaded;
    item.state = state;
    item.fileName = fileName;
    item.progress = progress;
    return item;
  }
}
