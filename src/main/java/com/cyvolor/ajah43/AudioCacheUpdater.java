package com.cyvolor.ajah43;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action
 * AudioCacheUpdater.action.SET_DOWNLOADED): the map of extra.AUDIO_CACHE_FILENAME (registered, else
 * read from its file, else a new one) gets entry extra.KEY downloaded, DOWNLOADED and named after
 * the last segment of extra.PATH, and is saved. Replies AudioCacheUpdater.broadcast.SAVED or ERROR
 * with all the request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String PREFIX = "com.example.audioapp.";
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /** Started with startForegroundService, so every start must promptly go foreground. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(PREFIX + "extra.KEY");
    String path = intent.getStringExtra(PREFIX + "extra.PATH");
    File file = getFileStreamPath(filename);
    String result;
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
      }
      map.setFilename(key, new File(path).getName());
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.save(file);
      result = "SAVED";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
