/*
 * A background intent service that takes load, expand, save and cancel intents, handles the first
 * three one at a time on its worker thread, and reports each outcome as a local broadcast. Every
 * state change goes through setStatus, which keeps the status in a volatile field and also commits
 * it to private shared preferences, so the static isLoading, isExpanding and isSaving queries can
 * read it without a service instance. A load reads a file through a PlaylistLoader, rejects it if
 * it is older than the allowed age, and stores it in the static currentPlaylist. An expand builds
 * a new playlist from four resource string arrays on top of currentPlaylist and can then save it.
 * Cancel intents are caught in onStartCommand, so they can flag the loader and expander that the
 * running intent is using.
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

/**
 * Manages loading, expanding and saving playlists
 */
public class Audio528243_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so for the rest of this instance's life every later load or expand
	 * intent ends as cancelled.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so a playlist loaded by one service instance is still there for an expand or save
	 * handled after the service was recreated, as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	public Audio528243_PlaylistManager() {
		super("Audio528243_PlaylistManager");
	}

    /*
     * Intent factory
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio528243_PlaylistManager.getPrefix() + "action.LOAD",
                null, context, Audio528243_PlaylistManager.class);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", filename);
        // Zero makes loadPlaylist skip the age check entirely.
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on a fresh, complete load. A null return leaves ERROR_LOADING, STALE
     * or NOT_FOUND behind, except on a plain cancel, where the caller's LOADING status stays.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Kept in the field rather than a local so a cancel intent handled on the main thread can
        // reach this load.
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count towards the age.
				final long now = System.currentTimeMillis();
                loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				
				// For example, timestamp 1000 and now 5000 give an age of 4000, which is
				// stale when maxAge is 3000. A negative age, where the load time is after now, is
				// also treated as stale.
				final long age = now - loader.timestamp;
				// A maxAge of zero or less disables the staleness check.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				final Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Reads what setStatus last committed from any instance. An absent key gives UNKNOWN, and a
	 * stored name matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
                "com.example.ajah43.Audio528243.PlaylistManager",
                Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getPrefix() {
        return "com.cyvolor.ajah43.Audio528243.PlaylistManager.";
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio528243_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist at the specified filename.
	 * @param playlist The playlist to save
	 * @param filename Filename for the playlist to save
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or empty filename fails before SAVING is set. For a null filename the
		// error broadcast carries no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Held in the field. onDestroy leaves the loader alone while status is SAVING, so a save
		// in progress is not marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(Audio528243_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws. A successful write returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
	 * Sets a status variable, and saves the status to the preferences
	 * @param newStatus The status to set
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is written first, then commit writes synchronously, so a receiver calling
		// getStatus after a following broadcast sees the new value.
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.ajah43.Audio528243.PlaylistManager",
                Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Broadcasts an error as a LocalBroadcast
     * @param filename The filename that caused the error
     * @param playlistId The playlist ID that caused the error
     */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is taken from the field, so callers set the error status before calling
		// this.
		Intent broadcast = new Intent();
        broadcast.setAction(Audio528243_PlaylistManager.getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
            broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
            broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here as well, as it does in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Must exist before any intent is handled, since every outcome is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled by setting its state directly. A save is
		// left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			// Load the playlist in the given file
            if ((Audio528243_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME");
				// Without this extra the age limit defaults to one day, while createLoadIntent
				// always sends 0.
				final long maxAge = intent.getLongExtra("com.cyvolor.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result. A flag on the service, the loader, or an
					// expander left from an earlier expand turns any outcome into
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
                            broadcast.setAction(Audio528243_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist available to expand and save.
							currentPlaylist = playlist;
							broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
                        broadcast.setAction(Audio528243_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			// Expand the currently-loaded playlist using the given resources
            } else if ((Audio528243_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the currently loaded playlist
				String playlistId = null;
				// Copied once so this branch works on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

                // Get the resources to expand
				final int filesResId = intent.getIntExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.cyvolor.ajah43.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.cyvolor.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.cyvolor.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// Get save parameters
				final String filename = intent.getStringExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty filename. A null filename still passes
				// this test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cyvolor.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Check for cancellation
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				// Expand the playlist and get the expanded playlist
				} else if (loadedPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Starts from the loaded playlist's id and name and copies its
						// description, artwork, author and genre before expand receives the four
						// arrays.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = loadedPlaylist.description;
							expander.artwork = loadedPlaylist.artwork;
							expander.author = loadedPlaylist.author;
							expander.genre = loadedPlaylist.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null) {
					// Checked after expand returns, because a cancel intent can call
					// expander.cancel on the main thread while expand runs here.
					if (expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				
				// If expanding was successful, then broadcast success
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast it
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
                        broadcast.setAction(Audio528243_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes current before any save, so a failed save still leaves the
						// expanded version in place.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// If "save after expanding" is enabled, then save it.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((Audio528243_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
				// the filename is empty.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME"));
			} else if ((Audio528243_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
        // see it after the current intent finished. The intent still goes to super and is later
        // ignored.
        if (intent != null && (Audio528243_PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service, which leads to onDestroy.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
