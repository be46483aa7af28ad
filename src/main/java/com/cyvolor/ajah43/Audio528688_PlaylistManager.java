/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread: loading a
 * playlist from a file, expanding the current playlist from string-array resources, and saving it
 * to a file. Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through getStatus and the isLoading,
 * isExpanding and isSaving helpers. Each job ends with a local broadcast of its outcome. A static
 * currentPlaylist links the jobs: a successful load or expand replaces it, and expand and save
 * read it, so expand needs a prior load or setCurrentPlaylist. Cancel intents are handled on the
 * main thread by setting flags that the worker checks after each long step.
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

public class Audio528688_PlaylistManager extends IntentService {
	
	private static final String PREFIX = "com.cyvolor.ajah43.Audio528688.PlaylistManager.";
	/**
	 * Extras use this prefix, not PREFIX, so receivers must read them through these constants
	 * rather than building the keys from getPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.cyvolor.ajah43.PlaylistManager.";
	private static final String PREFS_NAME = "com.cyvolor.ajah43.Audio528688.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Actions supported
	private static final String ACTION_LOAD = PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
	/**
	 * Acted on in onStartCommand before queueing; by the time the worker sees it, there is nothing
	 * left to do.
	 */
	private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
	
	// Send when initial playlist is loaded from a file
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
	// Send when initial playlist is not loaded from a file
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	// Send when playlist is saved to a file
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
	// Send when playlist is expanded from initial playlist template
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
	// Send when error or cancellation happens during any of the above actions
	private static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
	
	// Extras to include in the intent
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	/**
	 * A value of zero or less disables the age check in loadPlaylist; when the extra is absent, a
	 * load allows files up to one day old.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors;
	 * only the worker thread replaces it here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; the broadcasts read this field, not the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio528688_PlaylistManager() {
		super("Audio528688_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( prefs!=null && prefs.contains(PREF_STATUS) ) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and in isSaving as well, so an expand, which may end in a save,
		// reports busy to both checks.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio528688_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a load started from this intent accepts
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Flags are set here, on the main thread, before super queues the intent, so a running job
		// can see them while it is still working; stopSelf then leads to onDestroy, which cancels
		// any loader or expander still running.
		if( intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if( this.loader!=null )
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if( this.expander!=null )
				this.expander.cancel();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Rejected before any file access, so the error broadcast has no filename extra
				// when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, so a cancelled load can still have reached
				// AudioService.onPlaylistLoaded; in that case currentPlaylist is left unchanged
				// and the FRESH status is overwritten.
				if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcast = null;
					if( playlist!=null ) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// EXTRA_STATUS carries the reason loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist initialPlaylist = getCurrentPlaylist();
				Intent broadcast = null;
				
				// Expanding works from the playlist loaded earlier; without one there is no id to
				// report in the error.
				if( initialPlaylist==null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = initialPlaylist.id;
				// All four IDs must be supplied: the default 0 makes Resources.getStringArray
				// throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, while a null one passes this check and is
				// then turned into ERROR_SAVING by savePlaylist.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					Resources resources = getResources();
					if( resources!=null ) {
						// Stored in the field so a cancel or onDestroy can stop it mid-expand.
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if( expander!=null ) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
								
							// Id and name go to the constructor; the remaining metadata is copied
							// field by field from the loaded playlist.
							expander.description = initialPlaylist.description;
							expander.artwork = initialPlaylist.artwork;
							expander.author = initialPlaylist.author;
							expander.genre = initialPlaylist.genre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expand is only noticed once expand and build return, and the
				// result is then discarded.
				if( expander!=null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if( playlist!=null ) {
					// Status becomes EXPANDED before AudioService and receivers are told; a
					// following save moves it to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if( playlist!=null ) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if( saveAfterExpanding ) 
						savePlaylist(playlist, filename);
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends in ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand
			}
		}

	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left running rather than marked
		// cancelled.
		if( status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()) )
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if( expander!=null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Replaces any earlier loader so a cancel targets the job now running.
		loader = new Playlist.PlaylistLoader();
		if( loader!=null ) {
			try {
				// Taken before load so the time spent reading does not count toward the age. With
				// maxAge one day (86,400,000 ms), a file stamped 90,000,000 ms before now gives
				// age greater than maxAge and is STALE; a stamp after now gives a negative age and
				// is also STALE.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.isFailed() ) {
					// A positive max age rejects files that are too old or dated in the future
					long age = now - loader.timestamp;
					if( maxAge>0 && (age<0 || age>maxAge) ) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notified here, before onHandleIntent checks for cancellation.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if( loader.isFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch( FileNotFoundException e ) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist!=null && filename!=null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy checks for SAVING status so that it does not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader==null )
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
				return;
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Reads the status field, so callers set the final status before calling this.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if( filename!=null )
				broadcast.putExtra(EXTRA_FILENAME, filename);
			if( playlistId!=null )
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * The field is set first for broadcasts. commit() writes synchronously, so getStatus called
	 * from other components sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( prefs!=null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor!=null ) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
}
