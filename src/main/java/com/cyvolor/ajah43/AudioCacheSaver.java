package com.cyvolor.ajah43;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME (AudioCacheService.getCacheMap) to the
 * app-private file of that name, then replies AudioCacheSaver.broadcast.SAVED, or CANCELLED when no
 * map is registered under the name, or ERROR; each with extra.FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
  private static final String PREFIX = "com.example.audioapp.";
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of the cache's short foreground jobs, on the service's "audio_cache" channel. */
  static Notification foregroundNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  /** Started with startForegroundService, so every start must promptly go foreground. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result;
    if (map == null) {
      result = "CANCELLED";
    } else {
      try {
        map.save(getFileStreamPath(filename));
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(PREFIX + "extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
