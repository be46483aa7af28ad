/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist, EXPAND builds a full playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress through setStatus, which keeps the
 * status in a volatile field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any component. Results go out as local
 * broadcasts that carry the filename, the playlist ID or the status name. The loaded or expanded
 * playlist is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand before it is queued: it flags
 * cancellation, cancels any loader or expander and stops the service.
 */
package com.cyvolor.ajah43;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527785_PlaylistManager extends IntentService {

  /**
   * Matched in onStartCommand, which runs on the main thread, so cancellation takes effect while
   * earlier intents are still being handled on the worker thread.
   */
  private static final String ACTION_CANCEL = "com.example.app.Audio527785.PlaylistManager.action.CANCEL";
  /**
   * Static, so it outlives a service instance and is shared by every caller of getCurrentPlaylist;
   * it is replaced only by a successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent assigns them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status;
  /**
   * Set only by a CANCEL intent and not cleared anywhere in this class, so once it is set, every
   * later LOAD or EXPAND in this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio527785_PlaylistManager() {
    super("Audio527785_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Builds a LOAD intent with a max age of 0, which turns the staleness check off.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.example.app.Audio527785.PlaylistManager.action.LOAD", null, context, Audio527785_PlaylistManager.class);
    intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null and leaves the status unchanged when the loader is cancelled. Otherwise the
   * status is set to STALE, NOT_FOUND, ERROR_LOADING or FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is read before the file is loaded, so the time spent reading does not add to
        // the computed age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Both the cancelled and the failed case return null, so onHandleIntent decides what a
        // cancelled load reports.
        if (loader.isCancelled() || loader.isFailed()) {
          return playlist;
        }
        // For example, with now 10000, a saved timestamp of 4000 and maxAge 5000, the age is
        // 6000, which exceeds 5000 and gives STALE. A negative age means the timestamp is in the
        // future, and that also counts as stale.
        long age = now - loader.timestamp;
        // With maxAge 0, the value createLoadIntent sets, the whole test is false and a file of
        // any age is accepted.
        if (maxAge > 0L && (age < 0L || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The audio service is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e) {
        // A missing file gets its own status, separate from read errors, so receivers can tell the
        // two cases apart from the STATUS extra.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  public static String getPrefix() {
    return "com.example.app.Audio527785.PlaylistManager.";
  }

  /**
   * Reads the status that setStatus persisted, so it works from any context in the process without
   * reaching the service; it gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.app.Audio527785.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null)
      return status;
    // valueOf needs the stored string to be an exact enum constant name, and setStatus provides
    // that by storing status.name().
    return prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws
   * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename; on
   * success it sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      // SAVING is set again here even though the SAVE handler already set it, because EXPAND calls
      // this method directly.
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field with this saving loader, while the status is SAVING, makes
      // onDestroy leave the write running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the in-memory status first and then persists it with commit, which writes
   * synchronously, so a getStatus call made right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.example.app.Audio527785.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    else {
      editor.putString("STATUS", status.name());
      editor.commit();
      return;
    }
  }

  /**
   * Sends the name of the current status field, so setStatus must be called before this method;
   * filename and playlistId are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent broadcast = new Intent();
    broadcast.setAction("com.example.app.Audio527785.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both isLoading and isSaving count EXPANDING as busy, so during an expansion all three checks
   * return true.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set up in onCreate so that it exists before onHandleIntent sends anything.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left running; otherwise a running or pending loader is marked
    // CANCELLED by setting its state directly.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread. LOAD, EXPAND and SAVE each end in a stored status and at least one
   * broadcast, while a CANCEL intent that reaches this point does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
  
    if (intent != null) {
      String action = intent.getAction();

      if ("com.example.app.Audio527785.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the filename is checked, so isLoading returns true from the
        // moment the intent is picked up.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
        // Without the extra the age limit is one day, but createLoadIntent always sends 0, which
        // disables the limit.
        long maxAge = intent.getLongExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Don't broadcast the playlist if loading was cancelled.
          if (cancelled || loader != null && loader.isCancelled() ||
                  expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // A null here without any cancellation means the status is STALE, NOT_FOUND or
          // ERROR_LOADING, and the NOT_LOADED broadcast carries that status name.
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            broadcast.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
            return;
          }
          else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
          }
        } else {
          // A null or empty filename is reported as a loading error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      }
      if ("com.example.app.Audio527785.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPANDING is stored first, which makes isLoading, isExpanding and isSaving all true
        // until a final status is set.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // A missing resource ID extra becomes 0, and that value goes straight to getStringArray,
          // so all four IDs must be supplied.
          int filesResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so when the flag is set savePlaylist is still called
          // and ends in ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist = null;
          // A cancel that arrived before this point stops the work before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          // Actually expand the playlist.
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String files[] = res.getStringArray(filesResId);
                String titles[] = res.getStringArray(titlesResId);
                String descriptions[] = res.getStringArray(descriptionsResId);
                String trackTypes[] = res.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expander.genre = playlist.genre;
                // The expansion runs synchronously on this thread. Meanwhile onStartCommand or
                // onDestroy may call cancel on the same expander, and the isCancelled check below
                // catches that.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Don't broadcast the expanded playlist if expanding was cancelled.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Notify the audio service that the playlist has been expanded.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcast = new Intent();
            broadcast.setAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // The save runs after the EXPANDED broadcast, so receivers learn of the expansion before
          // the save result arrives.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
          return;
        }
        // Reached when there is no current playlist, so the error broadcast carries neither a
        // filename nor an ID.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.example.app.Audio527785.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist is current; when nothing has been loaded, expanded or set yet,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.example.app.Audio527785.PlaylistManager.action.CANCEL".equals(action)) {
        // This intent simply takes priority over all others and has no actual work.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, which is why cancellation is handled here
   * and not in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle ACTION_CANCEL right away by flagging cancellation and cancelling
    // the loader and the expander.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stop the service.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
