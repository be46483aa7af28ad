package com.cyvolor.ajah43;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528688_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.cyvolor.ajah43.Audio528688.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.cyvolor.ajah43.PlaylistManager.";
	private static final String PREFS_NAME = "com.cyvolor.ajah43.Audio528688.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Actions supported
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	// Send when initial playlist is loaded from a file
	public static final String ACTION_NOTIFY_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	// Send when initial playlist is not loaded from a file
	public static final String ACTION_NOTIFY_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	// Send when playlist is saved to a file
	public static final String ACTION_NOTIFY_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	// Send when playlist is expanded from initial playlist template
	public static final String ACTION_NOTIFY_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	// Send when error or cancellation happens during any of the above actions
	private static final String ACTION_NOTIFY_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	// Extras to include in the intent
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is static, so it is shared by every service instance and outlives a destroyed service
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio528688_PlaylistManager() {
		super("Audio528688_PlaylistManager");
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The status is kept in shared preferences so that callers can query it without a running
	 * service instance. valueOf throws if the stored text is not a PlaylistStatus name.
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

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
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
	
	/**
	 * A max age of 0 means the file is loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio528688_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancellation is handled here rather than in onHandleIntent because onHandleIntent runs
	 * queued intents one at a time, so a queued cancel would only be seen after the running load
	 * or expand had finished. This method runs as soon as the intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
			// This flag is never cleared, so once it is set every later load or expand on this
			// instance reports itself as cancelled.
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// This check comes before any success broadcast, so a cancel that arrives mid-load
				// never reports LOADED or NOT_LOADED.
				if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = null;
					if( playlist!=null ) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_NOTIFY_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_NOTIFY_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist initialPlaylist = getCurrentPlaylist();
				Intent broadcastIntent = null;
				
				if( initialPlaylist==null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = initialPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If saving is requested, savePlaylist then
				// rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					Resources resources = getResources();
					if( resources!=null ) {
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if( expander!=null ) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
								
							expander.description = initialPlaylist.description;
							expander.artwork = initialPlaylist.artwork;
							expander.author = initialPlaylist.author;
							expander.genre = initialPlaylist.genre;
							playlist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				if( expander!=null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if( playlist!=null ) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if( playlist!=null ) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_NOTIFY_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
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
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand
			}
		}

	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader set up by savePlaylist, so it is
		// left alone and the save is not cut off.
		if( status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()) )
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if( expander!=null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if( loader!=null ) {
			// FileNotFoundException is caught before IOException because it is a subclass. A
			// missing file therefore gives NOT_FOUND and not ERROR_LOADING.
			try {
				// The clock is read before loading, so the time spent loading does not count
				// towards the file's age.
				long ageCheckTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.isFailed() ) {
					// A positive max age rejects files that are too old or dated in the future
					long fileModAge = ageCheckTime - loader.timestamp;
					// A positive max age rejects files older than the limit. With the 24 h default
					// of 86,400,000 ms, a file 90,000,000 ms old becomes STALE. A max age of 0
					// turns the check off.
					if( maxAgeMillisecs>0 && (fileModAge<0 || fileModAge>maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if( loader.isFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * This replaces the loader field with a saving loader. On success it returns early. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist!=null && filename!=null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader==null )
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(ACTION_NOTIFY_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				return;
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status sent is the current field value, so setStatus must always be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			intent.setAction(ACTION_NOTIFY_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if( filename!=null )
				intent.putExtra(EXTRA_FILENAME, filename);
			if( playlistId!=null )
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(intent);		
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
