package com.cyvolor.ajah43;

import android.os.Environment;

/**
 * When the download cache may be used. Static: the callers have no Context at hand.
 */
public final class AutoCacheSettings {
  private AutoCacheSettings() {
  }

  /** Cached files live on external storage, so caching counts only while it is mounted. */
  public static boolean isCacheEnabled() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Whether records left QUEUED are downloaded again when a screen syncs its cache. */
  public static boolean isAutoDownloadEnabled() {
    return true;
  }
}
