package com.cyvolor.ajah43;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of one cache file, keyed by track URI. Thread-safe: the cache service changes
 * it on the UI thread while the saver, loader and updater read or write it on theirs. Every real
 * change is reported to statusListener, outside the lock.
 */
public class AudioCacheMap {
  /** Told when an entry is dropped together with its file; success is false if the delete failed. */
  public interface RemovalListener {
    void onRemoved(String key, String path, boolean success);
  }

  /** Placeholder before the service has a map of its own; never changed. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  public volatile StatusListener statusListener;
  public volatile RemovalListener removalListener;
  private final Map<String, CacheItem> entries = new LinkedHashMap<>();

  public AudioCacheMap(RemovalListener removalListener) {
    this.removalListener = removalListener;
  }

  /**
   * Takes in the entries of other: absent keys are copied; for a key present here, this entry keeps
   * its values and only takes downloaded=true, a file name, a state other than NONE and a non-zero
   * position from other where it lacks them.
   */
  public void merge(AudioCacheMap other) {
    Map<String, CacheItem> incoming = other.snapshot();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> in : incoming.entrySet()) {
        CacheItem mine = entries.get(in.getKey());
        CacheItem theirs = in.getValue();
        if (mine == null) {
          entries.put(in.getKey(), theirs);
          continue;
        }
        if (!mine.downloaded && theirs.downloaded) {
          mine.downloaded = true;
        }
        if (mine.fileName.length() == 0) {
          mine.fileName = theirs.fileName;
        }
        if (mine.state == CacheItem.CacheState.NONE) {
          mine.state = theirs.state;
        }
        if (mine.progress == 0) {
          mine.progress = theirs.progress;
        }
      }
    }
  }

  /** Saved playback position (ms); creates the entry when missing. */
  public void setProgress(String key, int progress) {
    CacheItem.CacheState state;
    synchronized (this) {
      CacheItem item = entries.get(key);
      if (item != null && item.progress == progress) {
        return;
      }
      item = entry(key);
      item.progress = progress;
      state = item.state;
    }
    notifyChanged(key, state);
  }

  /** Creates the entry when missing. */
  public void setStatus(String key, CacheItem.CacheState state) {
    synchronized (this) {
      CacheItem item = entries.get(key);
      if (item != null && item.state == state) {
        return;
      }
      entry(key).state = state;
    }
    notifyChanged(key, state);
  }

  /** Creates the entry when missing. */
  public void setDownloaded(String key, boolean downloaded) {
    CacheItem.CacheState state;
    synchronized (this) {
      CacheItem item = entries.get(key);
      if (item != null && item.downloaded == downloaded) {
        return;
      }
      item = entry(key);
      item.downloaded = downloaded;
      state = item.state;
    }
    notifyChanged(key, state);
  }

  /** Creates the entry when missing. */
  public void setFilename(String key, String fileName) {
    CacheItem.CacheState state;
    synchronized (this) {
      CacheItem item = entries.get(key);
      if (item != null && item.fileName.equals(fileName)) {
        return;
      }
      item = entry(key);
      item.fileName = fileName;
      state = item.state;
    }
    notifyChanged(key, state);
  }

  public synchronized boolean isDownloaded(String key) {
    CacheItem item = entries.get(key);
    return item != null && item.downloaded;
  }

  /** Full path of the entry's file, or "" when there is no entry or no file name. */
  public synchronized String getPath(String key) {
    CacheItem item = entries.get(key);
    if (item == null || item.fileName.length() == 0) {
      return "";
    }
    return new File(getDirectory(), item.fileName).getPath();
  }

  /**
   * The app-specific audio cache folder on external storage (what Context.getExternalFilesDir
   * ("audio_cache") gives), derived statically as no Context is at hand.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.cyvolor.ajah43/files/audio_cache").getPath();
  }

  /**
   * A file name for the URI: a hash of the whole URI, "_" and the last path segment with unsafe
   * characters replaced (extension kept). The same URI always gets the same name, different URIs
   * different names. For example "http://host/a/My Song.mp3?x=1" gives "<32 hex digits>_My_Song.mp3".
   */
  public String createFilename(String key) {
    String path = key.split("[?#]", 2)[0];
    String segment = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if (segment.length() > 64) {
      segment = segment.substring(segment.length() - 64);
    }
    String hash = UUID.nameUUIDFromBytes(key.getBytes(UTF_8)).toString().replace("-", "");
    return segment.length() > 0 ? hash + "_" + segment : hash;
  }

  public synchronized boolean contains(String key) {
    return entries.containsKey(key);
  }

  /** A copy of the entry, or CacheItem.empty() when there is none. */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = entries.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  /** NONE when there is no entry. */
  public synchronized CacheItem.CacheState getStatus(String key) {
    CacheItem item = entries.get(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /**
   * Writes the entries as one JSON object, for example
   * {"http://host/a.mp3":{"fileName":"…_a.mp3","downloaded":true,"state":"DOWNLOADED","progress":0}}.
   * A temporary file is renamed over the target, so a reader never sees half a file.
   */
  public void save(File file) throws IOException {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
        CacheItem item = entry.getValue();
        JSONObject record = new JSONObject();
        record.put("fileName", item.fileName);
        record.put("downloaded", item.downloaded);
        record.put("state", item.state.name());
        record.put("progress", item.progress);
        json.put(entry.getKey(), record);
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    File temporary = new File(file.getPath() + ".tmp");
    try (OutputStream out = new FileOutputStream(temporary)) {
      out.write(json.toString().getBytes(UTF_8));
    }
    if (!temporary.renameTo(file)) {
      temporary.delete();
      throw new IOException("cannot replace " + file);
    }
  }

  /** Reads a file written by save into a new map with no listeners. */
  public static AudioCacheMap load(File file) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        bytes.write(buffer, 0, n);
      }
    }
    AudioCacheMap map = new AudioCacheMap(null);
    try {
      JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject record = json.getJSONObject(key);
        CacheItem item = new CacheItem();
        item.fileName = record.optString("fileName", "");
        item.downloaded = record.optBoolean("downloaded", false);
        item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
        item.progress = record.optInt("progress", 0);
        map.entries.put(key, item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException("not a cache file: " + file, e);
    }
    return map;
  }

  private synchronized Map<String, CacheItem> snapshot() {
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  /** Caller holds the lock. */
  private CacheItem entry(String key) {
    CacheItem item = entries.get(key);
    if (item == null) {
      item = new CacheItem();
      entries.put(key, item);
    }
    return item;
  }

  private void notifyChanged(String key, CacheItem.CacheState state) {
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }
}
