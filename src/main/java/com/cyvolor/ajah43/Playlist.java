package com.cyvolor.ajah43;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of a screen with a cursor (the current index) and the repeat and shuffle modes.
 * Rows are item indexes and never move: shuffling makes a separate play order, which previous()
 * and advance() follow while shuffleMode is SHUFFLE.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum SyncMode { AUTOMATIC }

  /** Why the cursor moves on: the user asked for it, or the current track finished playing. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  private static final String TAG = "Playlist";

  /** The identity, such as "Audio528688/playlist_968321_647135_528688". */
  public String id;
  public String name;
  /** Descriptive metadata, carried unchanged through expanding, saving and loading. */
  public String description;
  public String author;
  public String artwork;
  public String genre;
  /** The asset folder: an asset track is opened as folder + "/" + uri. It is the playlist id. */
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public SyncMode syncMode;
  public String ownerClassName;
  public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  /** The shuffled play order: order[k] is the row played k-th. Null until first shuffled. */
  private volatile int[] order;
  private volatile int currentIndex = -1;

  private Playlist(List<AudioItem> items) {
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
  }

  /**
   * True when some entry of the track-types array is an m3u list, whose track the playlist
   * manager has to resolve by expanding. False for missing arrays.
   */
  public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
    try {
      Resources resources = context.getResources();
      String[] types = resources.getStringArray(trackTypesResId);
      String[] files = resources.getStringArray(trackFilesResId);
      for (int i = 0; i < types.length && i < files.length; i++) {
        if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.M3U) {
          return true;
        }
      }
    } catch (Resources.NotFoundException e) {
      Log.w(TAG, "Track arrays not found", e);
    }
    return false;
  }

  /** Marks the start of a screen's reconciliation with the service's list; nothing to do here. */
  public static void sync() {
  }

  public int size() {
    return items.size();
  }

  /** Compares ids, not instances: a reloaded copy of the same list is the same playlist. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same object. */
  public boolean isSameInstance(Object other) {
    return this == other;
  }

  /** Both lists play the same tracks in the same order. */
  public boolean hasSameOrder(Playlist other) {
    if (other == null || other.size() != size()) {
      return false;
    }
    int[] mine = playOrder();
    int[] theirs = other.playOrder();
    for (int k = 0; k < size(); k++) {
      if (!AudioItem.areSame(items.get(rowAt(mine, k)), other.items.get(rowAt(theirs, k)))) {
        return false;
      }
    }
    return true;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** The item at index, or null when the index is not valid. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** The uri of the item at index, or null when the index is not valid. */
  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  /** The current row, -1 when there is none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  /** An invalid index is ignored. */
  public void setCurrentIndex(int index) {
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** The row holding this very item object, -1 if none. */
  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  /** The first row whose item has this uri, -1 if none. */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Moves the cursor one step back in play order, from the first to the last. */
  public boolean previous() {
    int size = items.size();
    if (size == 0) {
      return false;
    }
    int[] playOrder = playOrder();
    int position = positionOf(playOrder, currentIndex);
    currentIndex = rowAt(playOrder, position <= 0 ? size - 1 : position - 1);
    return true;
  }

  /**
   * Moves the cursor one step on in play order. A MANUAL step always moves and wraps at the end.
   * After a COMPLETED track, ONE_TRACK keeps the same row, ALL_TRACKS wraps at the end, and OFF
   * stops at the end: the cursor stays and false is returned.
   */
  public boolean advance(AdvanceReason reason) {
    int size = items.size();
    if (size == 0) {
      return false;
    }
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    int[] playOrder = playOrder();
    int next = positionOf(playOrder, currentIndex) + 1;
    if (next >= size) {
      if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      next = 0;
    }
    currentIndex = rowAt(playOrder, next);
    return true;
  }

  /** Makes a new random play order, with the current row first. The rows stay where they are. */
  public void shuffle() {
    List<Integer> rows = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      rows.add(i);
    }
    Collections.shuffle(rows);
    int current = currentIndex;
    if (isValidIndex(current)) {
      rows.remove(Integer.valueOf(current));
      rows.add(0, current);
    }
    int[] newOrder = new int[rows.size()];
    for (int k = 0; k < newOrder.length; k++) {
      newOrder[k] = rows.get(k);
    }
    order = newOrder;
  }

  /** The shuffled order while shuffleMode is SHUFFLE (made on first use), else null: row order. */
  private int[] playOrder() {
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return null;
    }
    if (order == null) {
      shuffle();
    }
    return order;
  }

  private static int rowAt(int[] playOrder, int position) {
    return playOrder == null ? position : playOrder[position];
  }

  /** The position of row in the play order, -1 if it is not there (row -1). */
  private static int positionOf(int[] playOrder, int row) {
    if (playOrder == null) {
      return row;
    }
    for (int k = 0; k < playOrder.length; k++) {
      if (playOrder[k] == row) {
        return k;
      }
    }
    return -1;
  }

  /**
   * Builds a playlist from the four parallel track arrays of a screen: directly from the resources
   * on the screen (fromResources), or on the playlist manager's worker thread (expand), where m3u
   * entries are resolved to their tracks.
   */
  public static class PlaylistExpander {
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The manager's expander has no Context of its own: asset m3u files are read through the
     * application context that the screen's expander leaves here. A screen always makes one before
     * it asks for an expand.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    public SyncMode syncMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;

    private final List<AudioItem> items = new ArrayList<>();
    private final AtomicReference<PlaylistLoader.State> state =
            new AtomicReference<>(PlaylistLoader.State.PENDING);

    public PlaylistExpander(Context context) {
      appContext = context.getApplicationContext();
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds one track per entry of the arrays, as they are (no m3u is resolved). */
    public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int typesResId) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesResId);
      String[] titles = resources.getStringArray(titlesResId);
      String[] descriptions = resources.getStringArray(descriptionsResId);
      String[] types = resources.getStringArray(typesResId);
      for (int i = 0; i < files.length; i++) {
        items.add(entry(files, titles, descriptions, types, i));
      }
      return this;
    }

    /**
     * Adds one track per entry, each m3u entry resolved to the first track it lists. Stops early once
     * cancelled.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      if (state.compareAndSet(PlaylistLoader.State.PENDING, PlaylistLoader.State.RUNNING)) {
        for (int i = 0; i < files.length && !isCancelled(); i++) {
          AudioItem entry = entry(files, titles, descriptions, types, i);
          if (entry.type == AudioItem.TrackType.M3U) {
            resolve(entry);
          }
          items.add(entry);
        }
        state.compareAndSet(PlaylistLoader.State.RUNNING, PlaylistLoader.State.FINISHED);
      }
      return this;
    }

    /** A new playlist of the tracks added so far; the asset folder is the id. */
    public Playlist build() {
      Playlist playlist = new Playlist(items);
      playlist.id = id;
      playlist.name = name;
      playlist.folder = id;
      playlist.description = description;
      playlist.author = author;
      playlist.artwork = artwork;
      playlist.genre = genre;
      playlist.syncMode = syncMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.ownerClassName = ownerClassName;
      return playlist;
    }

    public void cancel() {
      state.set(PlaylistLoader.State.CANCELLED);
    }

    public boolean isCancelled() {
      return state.get() == PlaylistLoader.State.CANCELLED;
    }

    public boolean isPending() {
      return state.get() == PlaylistLoader.State.PENDING;
    }

    public boolean isRunning() {
      return state.get() == PlaylistLoader.State.RUNNING;
    }

    /** Entry i of the arrays; missing titles, descriptions or types count as null. */
    private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
      return new AudioItem(files[i], i < titles.length ? titles[i] : null,
              i < descriptions.length ? descriptions[i] : null,
              AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]));
    }

    /**
     * Points an m3u entry at the first track its file lists ('#' lines are comments): an http(s)
     * line is a url track, any other an asset. The entry keeps its title and description; an m3u
     * that cannot be read stays as it is.
     */
    private void resolve(AudioItem entry) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(entry), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.length() > 0 && !line.startsWith("#")) {
            entry.uri = line;
            entry.type = AudioItem.TrackType.of(null, line);
            return;
          }
        }
      } catch (IOException e) {
        Log.w(TAG, "Unreadable playlist file " + entry.uri, e);
      }
    }

    private InputStream open(AudioItem entry) throws IOException {
      if (AudioItem.TrackType.of(null, entry.uri) == AudioItem.TrackType.URL) {
        HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
      }
      Context context = appContext;
      if (context == null) {
        throw new FileNotFoundException("No context to open asset " + entry.uri);
      }
      return context.getAssets().open(id != null && id.length() > 0 ? id + "/" + entry.uri : entry.uri);
    }
  }

  /**
   * Reads a playlist from, or writes it to, a JSON file in the app's private files. Another
   * thread may set state to CANCELLED to stop a load.
   */
  public static class PlaylistLoader {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

    public volatile State state = State.PENDING;
    /** When the file was saved, in epoch milliseconds. */
    public long timestamp;
    private Playlist playlist;

    /** For reading: load, then toPlaylist. */
    public PlaylistLoader() {
    }

    /** For writing that playlist with save. */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException, other read errors IOException;
     * content that is not a playlist leaves the loader failed.
     */
    public void load(Context context, String fileName) throws IOException {
      if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
        return;
      }
      String text;
      try {
        text = read(context.openFileInput(fileName));
      } catch (IOException e) {
        STATE.compareAndSet(this, State.RUNNING, State.FAILED);
        throw e;
      }
      if (text == null) {
        return;
      }
      try {
        JSONObject json = new JSONObject(text);
        Playlist loaded = fromJson(json);
        timestamp = json.getLong("timestamp");
        playlist = loaded;
        STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
      } catch (JSONException | IllegalArgumentException e) {
        Log.w(TAG, "Not a playlist file: " + fileName, e);
        STATE.compareAndSet(this, State.RUNNING, State.FAILED);
      }
    }

    /** The playlist load read (the context is not needed). */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    /** Writes the playlist with the time of saving, through a temporary file so it is never cut short. */
    public void save(Context context, String fileName) throws IOException {
      STATE.compareAndSet(this, State.PENDING, State.RUNNING);
      try {
        timestamp = System.currentTimeMillis();
        byte[] bytes;
        try {
          bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
          throw new IOException(e);
        }
        String tempName = fileName + ".tmp";
        try (FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
          out.write(bytes);
          out.getFD().sync();
        }
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
          throw new IOException("Cannot replace " + fileName);
        }
        STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
      } catch (IOException e) {
        STATE.compareAndSet(this, State.RUNNING, State.FAILED);
        throw e;
      }
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isFailed() {
      return state == State.FAILED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    /** The whole stream as text, or null once cancelled. */
    private String read(InputStream in) throws IOException {
      StringBuilder text = new StringBuilder();
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
          if (isCancelled()) {
            return null;
          }
          text.append(buffer, 0, count);
        }
      }
      return text.toString();
    }

    private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("timestamp", timestamp);
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("folder", playlist.folder);
      json.put("description", playlist.description);
      json.put("author", playlist.author);
      json.put("artwork", playlist.artwork);
      json.put("genre", playlist.genre);
      json.put("ownerClassName", playlist.ownerClassName);
      json.put("syncMode", playlist.syncMode == null ? null : playlist.syncMode.name());
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("playbackState", playlist.playbackState.name());
      json.put("currentIndex", playlist.currentIndex);
      int[] order = playlist.order;
      if (order != null) {
        JSONArray orderJson = new JSONArray();
        for (int row : order) {
          orderJson.put(row);
        }
        json.put("order", orderJson);
      }
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        JSONObject itemJson = new JSONObject();
        itemJson.put("uri", item.uri);
        itemJson.put("title", item.title);
        itemJson.put("description", item.description);
        itemJson.put("type", item.type.name());
        itemJson.put("artist", item.artist);
        itemJson.put("album", item.album);
        itemJson.put("year", item.year);
        items.put(itemJson);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      JSONArray itemsJson = json.getJSONArray("items");
      List<AudioItem> items = new ArrayList<>();
      for (int i = 0; i < itemsJson.length(); i++) {
        JSONObject itemJson = itemsJson.getJSONObject(i);
        AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                string(itemJson, "description"), AudioItem.TrackType.valueOf(itemJson.getString("type")));
        item.artist = string(itemJson, "artist");
        item.album = string(itemJson, "album");
        item.year = string(itemJson, "year");
        items.add(item);
      }
      Playlist playlist = new Playlist(items);
      playlist.id = string(json, "id");
      playlist.name = string(json, "name");
      playlist.folder = string(json, "folder");
      playlist.description = string(json, "description");
      playlist.author = string(json, "author");
      playlist.artwork = string(json, "artwork");
      playlist.genre = string(json, "genre");
      playlist.ownerClassName = string(json, "ownerClassName");
      String syncMode = string(json, "syncMode");
      playlist.syncMode = syncMode == null ? null : SyncMode.valueOf(syncMode);
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
      JSONArray orderJson = json.optJSONArray("order");
      if (orderJson != null) {
        playlist.order = readOrder(orderJson, items.size());
      }
      playlist.setCurrentIndex(json.getInt("currentIndex"));
      return playlist;
    }

    /** A play order must name every row once. */
    private static int[] readOrder(JSONArray orderJson, int size) throws JSONException {
      if (orderJson.length() != size) {
        throw new JSONException("Play order does not fit the items");
      }
      int[] order = new int[size];
      boolean[] seen = new boolean[size];
      for (int k = 0; k < size; k++) {
        int row = orderJson.getInt(k);
        if (row < 0 || row >= size || seen[row]) {
          throw new JSONException("Play order does not fit the items");
        }
        seen[row] = true;
        order[k] = row;
      }
      return order;
    }

    private static String string(JSONObject json, String key) throws JSONException {
      return json.isNull(key) ? null : json.getString(key);
    }
  }
}
