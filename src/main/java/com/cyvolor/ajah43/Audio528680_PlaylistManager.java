/*
 * Runs playlist loading, expansion from resource arrays, and saving one intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. The latest playlist
 * is kept in a static field: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so an EXPAND
 * or SAVE needs a playlist loaded or set first. Progress is written as a status name to private
 * shared preferences, and the static helpers read it back there, so other components can ask
 * whether work is running without holding the service. A CANCEL intent is acted on in
 * onStartCommand before it is queued, so it reaches the loader or expander while the worker thread
 * is still using them.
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

public class Audio528680_PlaylistManager extends IntentService {
	/**
	 * Reused for both loading and saving, which is why onDestroy checks the status before
	 * cancelling it. It is volatile because onStartCommand and onDestroy reach it from outside the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Shared by every instance and by the static accessors. LOAD and EXPAND replace it on success.
	 */
	private static Playlist        currentPlaylist;	
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Mirrors the value that setStatus writes to shared preferences. The broadcasts read this
	 * field rather than the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so nothing may send a broadcast before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio528680_PlaylistManager() {
		super("Audio528680_PlaylistManager");
	}
	
	public static String getPrefix() {
		return "com.example.ajah43.Audio528680.PlaylistManager.";
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				"com.example.ajah43.Audio528680.PlaylistManager.action.LOAD", null, context,
				Audio528680_PlaylistManager.class);
		loadIntent.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.example.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Status is read from shared preferences, so this answers from any component without a running
	 * service. EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.example.ajah43.Audio528680.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns null when the read is cancelled or reports an error, when the stored copy is too
	 * old, when the file is missing, or on an IOException. A cancel leaves the status at LOADING;
	 * a loader error gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so that a CANCEL or onDestroy can mark it cancelled while load runs on
		// the worker thread.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the read, so the time spent loading does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled()) {
					if (!this.loader.isFailed()) {
						// For example, a timestamp 1000 ms before now gives an age of
						// 1000, which a limit of 86400000 accepts. A timestamp in the future gives
						// a negative age, which is rejected unless the limit is 0 or less.
						long age = now - this.loader.timestamp;
						// a non-positive maximum age accepts any stored playlist
						if (maxAge <= 0
								|| (age >= 0 && age <= maxAge)) {
							// Only an accepted copy is converted and passed to AudioService. The
							// caller still checks for cancellation afterwards and may report
							// CANCELLED_LOADING instead of FRESH.
							playlist = this.loader.toPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else
							this.setStatus(PlaylistStatus.STALE);
					} else
						this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException falls through to
		// ERROR_SAVING and an error broadcast. A completed save returns early after broadcasting
		// PLAYLIST_SAVED with the filename.
		if (playlist != null && filename != null && !filename.equals("")) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.example.ajah43.Audio528680.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				// commit writes synchronously, so a component that calls getStatus after the
				// broadcast that follows sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name, so receivers learn which step failed.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load or expansion
		// is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
			if (this.loader.isPending() || this.loader.isRunning())
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// work the worker thread is doing now instead of waiting behind it.
		if (intent != null)
			if ("com.example.ajah43.Audio528680.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// The CANCEL intent is still passed to super and reaches onHandleIntent, which
				// ignores it.
				stopSelf();
			}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.ajah43.Audio528680.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoading reports true for the whole request, including an empty
				// filename that fails at once.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.example.ajah43.PlaylistManager.extra.FILENAME");
				// Example: with no extra, maxAge is 86400000, so a copy saved 25 hours (90000000
				// ms) ago is STALE.
				long maxAge = intent.getLongExtra(
						"com.example.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 24 hours
				if (filename == null || filename.equals("")) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// A cancel overrides the load result, even when loadPlaylist already set FRESH
					// and returned a playlist.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling
							// getCurrentPlaylist gets the playlist named by PLAYLIST_ID.
							currentPlaylist = playlist;
							broadcast
									.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						return;
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
			} else if ("com.example.ajah43.Audio528680.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the current playlist. With none set, the request ends as
				// ERROR_EXPANDING with no playlist id.
				Playlist source = Audio528680_PlaylistManager
						.getCurrentPlaylist();
				String playlistId = null;
				if (source != null) {
					playlistId = source.id;
					// Each id defaults to 0 when absent, and all four are read with
					// getStringArray, so a caller must supply every resource id.
					int filesResId = intent.getIntExtra("com.example.ajah43.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.ajah43.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.example.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.example.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.example.ajah43.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING true
					// and no filename, the save is attempted and ends as ERROR_SAVING. An empty
					// filename never saves.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(
									"com.example.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true
							: false);
					// Checked before the resources are read, so a CANCEL that arrived while this
					// request was queued skips the expansion.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL or onDestroy can call cancel while
							// expand runs.
							this.expander = new Playlist.PlaylistExpander(
									source.id, source.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's id, name and metadata.
								// The arrays supply the track entries.
								this.expander.description = source.description;
								this.expander.genre = source.genre;
								this.expander.author = source.author;
								this.expander.artwork = source.artwork;
								playlist = this.expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built before the
					// cancel is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio528680_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.example.ajah43.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							this.savePlaylist(playlist, filename);
						return;
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
			} else if ("com.example.ajah43.Audio528680.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the current playlist. With none set, savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio528680_PlaylistManager
						.getCurrentPlaylist(), intent
						.getStringExtra("com.example.ajah43.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.ajah43.Audio528680.PlaylistManager.action.CANCEL".equals(action))
				return;
		}
	}

}
