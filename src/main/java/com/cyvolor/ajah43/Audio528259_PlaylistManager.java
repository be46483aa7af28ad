/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. LOAD reads a file into the static currentPlaylist, EXPAND
 * rebuilds that playlist from four string-array resources and can then save it, and SAVE writes
 * currentPlaylist to a file. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through the static getStatus,
 * isLoading, isExpanding and isSaving helpers. CANCEL is acted on in onStartCommand, which sets
 * flags on the running loader or expander that the worker checks after its load or expansion
 * returns. EXPAND and SAVE work on currentPlaylist, so a LOAD or setCurrentPlaylist must come
 * first.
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

public class Audio528259_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.cyvolor.ajah43.Audio528259.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.cyvolor.ajah43.Audio528259.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.cyvolor.ajah43.Audio528259.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.cyvolor.ajah43.Audio528259.PlaylistManager.action.SAVE";
	
	// extras sent with the LOAD intent
	public static final String EXTRA_FILENAME = "com.cyvolor.ajah43.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvolor.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// extras sent with the EXPAND intent
	public static final String EXTRA_FILES_RES_ID = "com.cyvolor.ajah43.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyvolor.ajah43.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvolor.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvolor.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvolor.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.cyvolor.ajah43.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = "com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.cyvolor.ajah43.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_NAME = "com.cyvolor.ajah43.Audio528259.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so that it outlives each service instance between intents. It is assigned by a
	 * successful LOAD, a successful EXPAND and setCurrentPlaylist, and it is read by
	 * getCurrentPlaylist, EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy change the loader and expander from another
	 * thread while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only onStartCommand assigns this, and only to true, so once set it turns every later LOAD or
	 * EXPAND handled by this instance into a cancelled result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast put its
	 * name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio528259_PlaylistManager() {
		super("Audio528259_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAge > 0; an intent without this extra gets the 24 h default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio528259_PlaylistManager.ACTION_LOAD, null, context,
				Audio528259_PlaylistManager.class);
		intent.putExtra(Audio528259_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio528259_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load finished and is fresh, and hands that playlist to
	 * AudioService first. It returns null for stale, failed, missing, unreadable or cancelled
	 * files, each with its own status. A cancelled loader sets no status here, so the status stays
	 * LOADING until onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the load starts, so age counts from that moment. With a
				// 24 h max age (86,400,000 ms) and a file timestamp 25 h earlier, age is
				// 90,000,000, which is more than maxAge, so the result is STALE and null is
				// returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the timestamp lies in the future, and this is also
					// treated as stale.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever written. The stored string goes through valueOf, which
	 * throws IllegalArgumentException for any text that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio528259_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio528259_PlaylistManager.PREF_STATUS)) {
				status = PlaylistStatus.valueOf((prefs.getString(Audio528259_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name())));
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return Audio528259_PlaylistManager.PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio528259_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a new loader so that it can be written. Storing that loader in the
	 * field while the status is SAVING makes onDestroy leave it running. On success the status
	 * becomes SAVED and the filename is broadcast; a null playlist, a null or empty filename, or
	 * an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(Audio528259_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
			}
			
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio528259_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio528259_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * The status must be set before this is called, because the current status field is what goes
	 * into EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio528259_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return Audio528259_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		if (Audio528259_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, because an EXPAND can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio528259_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio528259_PlaylistManager.getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper uses it and onCreate runs before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled only while it is pending or running. While SAVING, the loader holds
		// the playlist being written and is left alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio528259_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio528259_PlaylistManager.EXTRA_FILENAME);
				// default max age is 24 h
				final long maxAge = intent.getLongExtra(Audio528259_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// An empty or null filename is rejected without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				
				// otherwise DO LOAD THE PLAYLIST
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// a cancelled load is reported as an error
					if (cancelled 
						||
						(loader != null && loader.isCancelled())
						||
						(expander != null && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
					
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Audio528259_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before the broadcast is sent, so receivers
								// that call getCurrentPlaylist() get this playlist.
								Audio528259_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_FILENAME, filename);
								broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio528259_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
							broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				return;
				
			} else if (Audio528259_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean error = false;
				// EXPAND works on the playlist left by an earlier LOAD; with none, it ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				final Playlist loadedPlaylist = Audio528259_PlaylistManager.currentPlaylist;
				String filename = "";
				
				if (loadedPlaylist != null) {
					
					final String playlistId = loadedPlaylist.id;
					
					// All four resource extras are needed: the default 0 is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(Audio528259_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio528259_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio528259_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio528259_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio528259_PlaylistManager.EXTRA_FILENAME);
					// An empty filename forces saving off. A null filename leaves the extra in
					// charge, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(Audio528259_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					// stop here if the work was cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						error = true;
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						
						if (loadedPlaylist != null) {
							
							Resources res = getResources();
							if (res != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								
								// The expander takes the id and name, then copies the description,
								// genre, author and artwork, so the rebuilt playlist keeps the
								// loaded playlist's metadata and gets tracks from the four
								// parallel arrays.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								
								if (expander != null) {
									
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
											
									expander.description = loadedPlaylist.description;
									expander.genre = loadedPlaylist.genre;
									expander.author = loadedPlaylist.author;
									expander.artwork = loadedPlaylist.artwork;
									
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
						
					// the expander may have been cancelled while it was working
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						error = true;
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist != null && !error) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio528259_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							Audio528259_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Audio528259_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving comes after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}				
						
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
				
			} else if (Audio528259_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio528259_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio528259_PlaylistManager.EXTRA_FILENAME));
				return;
				
			} else if (Audio528259_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued intents one at a time, so
			// a CANCEL queued there would run only after the work it is meant to stop. stopSelf
			// then leads to onDestroy, which cancels a pending or running loader or expander.
			if (Audio528259_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
