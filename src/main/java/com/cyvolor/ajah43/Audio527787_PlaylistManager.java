/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * one intent at a time. Cancellation arrives separately through onStartCommand on the main thread.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * returns. EXPAND and SAVE work on that current playlist, so it must first be set by a LOAD or by
 * setCurrentPlaylist.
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

public class Audio527787_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by the static accessors. It is set after a successful load or
     * expansion, before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel it while
     * onHandleIntent uses it on the worker thread. savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader            loader;
    /**
     * Volatile for the same reason as loader: the main thread may cancel it while expand() runs.
     */
    private volatile Playlist.PlaylistExpander          expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean                            cancelled;
    /**
     * Latest status of this instance; broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus                     status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager                       broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio527787_PlaylistManager() {
        super("Audio527787_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService. The max age of 0 makes loadPlaylist accept the file
     * however old it is; an intent without this extra would default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.player.Audio527787.PlaylistManager.action.LOAD", null, context, Audio527787_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading, so a CANCEL or onDestroy on the main thread can mark
        // this loader as cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed load records ERROR_LOADING here. A cancelled one leaves the status at
                // LOADING, and onHandleIntent later turns it into CANCELLED_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // The time is taken before the read, so a slow read does not age the file. For
                // example, with maxAge 86400000 and a file written two hours earlier, age is
                // 7200000 and the file is fresh. A negative age means a modification time in the
                // future, which counts as stale unless maxAge <= 0.
                long age = (now - loader.timestamp);
                // A maxAge of 0 or less turns off the age check. Only a fresh file is parsed; a
                // stale one returns null with STALE status, which onHandleIntent reports as
                // PLAYLIST_NOT_LOADED.
                if (maxAge <= 0 || ( (age >= 0) && (age <= maxAge) ) ) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException e) {
                // A missing file gives NOT_FOUND and other I/O errors give ERROR_LOADING; both
                // return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context and not only the
     * service instance. With no stored value it returns UNKNOWN. Stored values come from setStatus
     * as enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audio527787.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shared start of the action, broadcast and preference file names used here; the extra keys
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.example.player.Audio527787.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename. Otherwise, or when the write throws IOException,
     * it records ERROR_SAVING and sends an ERROR broadcast with the filename. Success sends
     * PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a CANCEL reach this saving loader, while onDestroy leaves
            // it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);           // save playlist
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.player.Audio527787.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field and persists it. commit() writes synchronously, so getStatus sees the new
     * value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.example.player.Audio527787.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.Audio527787.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy here as loading, and in isSaving as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One manager per service instance. Every broadcast here goes through it, so receivers
        // must register with LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the saver and is not cancelled. A pending or running
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            Playlist loaded;
            Playlist expanded;
            String action = intent.getAction();

            if("com.example.player.Audio527787.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && ! "".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation wins over a result: even a loaded playlist is dropped, and
                // CANCELLED_LOADING is reported.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loaded != null) {
                    if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.player.Audio527787.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = loaded;
                        broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.Audio527787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded, for example STALE when the file
                    // was older than maxAge.
                    broadcast.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if("com.example.player.Audio527787.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                expanded = null;
                boolean saveAfterExpanding = false;
                String playlistId = null;
                // Works on a snapshot of the static playlist, so a change to that field during
                // expansion does not affect this run.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each of the four resource ids must name a string array; the default 0 makes
                    // getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    // Only an empty filename blocks the save. A missing one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (! "".equals(filename)) && (intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata the expander does not get from the arrays is copied
                                // from the base playlist before expand() runs.
                                expander.description = basePlaylist.description;
                                expander.genre = basePlaylist.genre;
                                expander.author = basePlaylist.author;
                                expander.artwork = basePlaylist.artwork;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A CANCEL that arrived during expand() is caught here, before the result is used.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it becomes current and is
                    // broadcast.
                    AudioService.onPlaylistExpanded(expanded);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.Audio527787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // The filename extra is read again here. On success, PLAYLIST_SAVED follows
                    // the PLAYLIST_EXPANDED broadcast.
                    savePlaylist(expanded, intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME"));
                } else {
                    return;
                }
            } else if("com.example.player.Audio527787.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set even before savePlaylist checks its input, so a SAVE without a
                // playlist or filename goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME"));
            } else if("com.example.player.Audio527787.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.example.player.Audio527787.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any pending or running loader
                // or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
