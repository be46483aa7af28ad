package com.cyvolor.ajah43;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file named by extra.FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap under that name, then replies AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR, each with extra.FILENAME and extra.MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
  private static final String PREFIX = "com.example.audioapp.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
    boolean mergeAndDelete = intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
    File file = getFileStreamPath(filename);
    String result;
    if (!file.exists()) {
      result = "FILE_NOT_FOUND";
    } else {
      try {
        // Registered before the reply: the service reads the map from the registry on LOADED.
        AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
        result = "LOADED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(PREFIX + "extra.FILENAME", filename);
    reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", mergeAndDelete);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
