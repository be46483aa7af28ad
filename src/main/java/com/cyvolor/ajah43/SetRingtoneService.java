package com.cyvolor.ajah43;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset, a
 * local file or the downloaded cache file of a remote track) into the matching public folder of
 * external storage, adds it to the MediaStore and makes it the default of that type. Replies with
 * the local broadcast RINGTONE_SET or ERROR (category DEFAULT).
 */
public class SetRingtoneService extends IntentService {
  public static final String EXTRA_AUDIO_ITEM = "com.cyvolor.ajah43.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.cyvolor.ajah43.SetRingtoneService.AUDIO_FOLDER";
  /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
  public static final String EXTRA_RINGTONE_TYPE = "com.cyvolor.ajah43.SetRingtoneService.RINGTONE_TYPE";
  public static final String ACTION_RINGTONE_SET = "com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_ERROR = "com.cyvolor.ajah43.SetRingtoneService.ERROR";
  /** The cache file every screen switches the cache service to. */
  private static final String CACHE_FILE = "audio_cache.dat";
  private static final String TAG = "SetRingtoneService";

  public SetRingtoneService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean set = false;
    if (intent != null) {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
      try {
        set = item != null && setSound(item, folder, type);
      } catch (IOException | SecurityException e) {
        Log.w(TAG, "Unable to set the sound", e);
      }
    }
    Intent reply = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    String directory = directoryFor(type);
    String sourcePath = sourcePath(item, folder);
    if (directory == null || sourcePath == null) {
      return false;
    }
    File targetDir = Environment.getExternalStoragePublicDirectory(directory);
    if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
      return false;
    }
    File target = new File(targetDir, new File(sourcePath).getName());
    InputStream in = item.isAsset() ? getAssets().open(sourcePath) : new FileInputStream(sourcePath);
    copy(in, target);

    String path = target.getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : target.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(target.getName()));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // A row left from an earlier copy of the same file is replaced.
    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    Uri row = getContentResolver().insert(table, values);
    if (row == null) {
      return false;
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
    return true;
  }

  /** The public folder for a sound type, null for an unknown type. */
  private static String directoryFor(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return null;
    }
  }

  /**
   * The asset path (folder + "/" + uri when the folder is set), the downloaded cache file of a
   * remote track, or the local file; null when there is nothing to copy.
   */
  private static String sourcePath(AudioItem item, String folder) {
    String uri = item.uri;
    if (uri == null || uri.length() == 0) {
      return null;
    }
    if (item.isAsset()) {
      return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }
    if (item.isRemote()) {
      AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
      return cache != null && cache.isDownloaded(uri) ? cache.getPath(uri) : null;
    }
    Uri parsed = Uri.parse(uri);
    return "file".equals(parsed.getScheme()) ? parsed.getPath() : uri;
  }

  private static String mimeType(String fileName) {
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
    return type != null ? type : "audio/*";
  }

  private static void copy(InputStream in, File target) throws IOException {
    try {
      OutputStream out = new FileOutputStream(target);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
