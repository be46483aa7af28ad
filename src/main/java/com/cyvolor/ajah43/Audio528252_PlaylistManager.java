/*
 * Each action records a PlaylistStatus before it starts and reports its outcome through a local
 * broadcast. A load puts its result in the static currentPlaylist. An expand reads currentPlaylist
 * and replaces it with the expanded playlist, and a save writes currentPlaylist to a file, so both
 * need an earlier successful load or a call to setCurrentPlaylist. A cancel is handled on the main
 * thread in onStartCommand and sets flags and loader or expander state that the worker thread
 * checks after its blocking work.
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
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * It persists progress as a PlaylistStatus in shared preferences, so other components can poll it
 * through getStatus.
 */
public class Audio528252_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.example.audioapp.Audio528252.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREF_STATUS = "STATUS";
	/**
	 * Drops the trailing '.' from PREFIX to form the preferences file name.
	 */
	private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

/**
 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent runs on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Nothing in this class clears the flag once it is set, so later load or expand intents handled by
 * the same instance also report cancellation.
 */
private volatile boolean cancelled;

/**
 * Assigned in onCreate, and every broadcasting method depends on it.
 */
private LocalBroadcastManager broadcastManager;

/**
 * This is static so getCurrentPlaylist and setCurrentPlaylist work across service instances in
 * the same process.
 */
private static Playlist currentPlaylist;

public Audio528252_PlaylistManager() {
	super("Audio528252_PlaylistManager");
}

/**
 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Only the failed,
 * stale, missing and IO-error cases change the status here.
 */
private Playlist loadPlaylist(String filename, long maxAge) {
	Playlist playlist = null;
	// A new loader is stored in the field on each call, so a cancel from onStartCommand or
	// onDestroy targets the load that is running now.
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			long now = System.currentTimeMillis();
			// The load blocks this worker thread, so cancellation can only be seen after it
			// returns, through isCancelled.
			loader.load(this, filename);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load returns null without changing the status, and onHandleIntent then
			// records CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			// Age is measured from when the load started, so a file modified during the load gets
			// a negative age and counts as stale. With maxAge 86400000 (one day), a file modified
			// 25 hours earlier is stale. A maxAge of 0 or less skips the check.
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age <0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent stores the playlist or sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}

private void savePlaylist(Playlist playlist, String filename) {
	// A null or empty filename, or a missing playlist, fails before any write. A null filename is
	// simply left out of the error broadcast.
	if (playlist == null || filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	setStatus(PlaylistStatus.SAVING);
	// The loader field now holds a save-mode loader, and onDestroy leaves it alone while the
	// status is SAVING.
	loader = new Playlist.PlaylistLoader(playlist);
	if (loader == null) {
		return;
	}
	try {
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);

		// Send out a broadcast.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

private void broadcastError(String filename, String playlistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(Audio528252_PlaylistManager.BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// Callers set the failure status before calling this method, so receivers get the reason, for
	// example NOT_FOUND or CANCELLED_EXPANDING.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
		broadcast.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(broadcast);
}

public static String getPrefix() {
	return PREFIX;
}

/**
 * commit() writes synchronously, so getStatus in another component sees the new value at once.
 * The enum name is stored and later parsed with valueOf, so renaming a constant makes previously
 * stored values throw IllegalArgumentException.
 */
private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}
}

static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Audio528252_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	// A maxAge of 0 turns off the staleness check. Without this extra, onHandleIntent falls back
	// to one day.
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
}

/**
 * While the status is EXPANDING, isLoading, isExpanding and isSaving all return true.
 */
static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isExpanding(ContextWrapper context) {
	return (getStatus(context) == PlaylistStatus.EXPANDING);
}

static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

/**
 * Reads from shared preferences rather than the field, so it works without a service instance. It
 * returns UNKNOWN when nothing has been stored.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains(PREF_STATUS)) {
		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}

@Override
public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// During a save the loader is not marked cancelled. Only a running or pending expander is
	// cancelled.
	if (status != PlaylistStatus.SAVING) {
		if (loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
	}
	if (expander != null && (expander.isRunning() || expander.isPending())) {
		expander.cancel();
	}
	super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// Cancel is handled here because onStartCommand runs at once on the main thread, while queued
	// intents wait until the current work finishes. The intent is still passed to super and later
	// reaches onHandleIntent as a no-op.
	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is missing. createLoadIntent always puts 0,
			// which turns the check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Any of three markers counts as a cancel: the flag, the loader's state, or the
			// expander's state.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Send out a broadcast.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast so receivers that call getCurrentPlaylist
				// see it.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// Send out a broadcast.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works only on the playlist held in the static field, never on a file.
			Playlist source = Audio528252_PlaylistManager.getCurrentPlaylist();
			if (source != null) {
				String playlistId = source.id;
				Playlist expandedPlaylist = null;
				// The four string-array resource IDs come from the intent and are read from this
				// app's resources.
				int filesResId = intent.getIntExtra(Audio528252_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio528252_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio528252_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio528252_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio528252_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test. For example, with a null filename and the flag
				// true, savePlaylist is still called, and it records ERROR_SAVING and sends an
				// error broadcast.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio528252_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the source's id and name, then copies its
						// description, artwork, author and genre, before expand and build produce
						// the new playlist.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.artwork = source.artwork;
							expander.author = source.author;
							expander.genre = source.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled by onStartCommand or onDestroy while expand
				// was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first. currentPlaylist is then replaced before the
					// broadcast, so receivers that call getCurrentPlaylist see the expanded
					// playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Send out a broadcast.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// The save runs within the same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No current playlist is held, so the error broadcast carries neither a filename
				// nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again unless its input is invalid, in which case it records
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio528252_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
}

}
