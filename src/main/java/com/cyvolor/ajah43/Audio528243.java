/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, mostly by sending it action intents such as play,
 * pause, stop, previous and next. onStart binds the playback and cache services and registers
 * local broadcast receivers, and onStop undoes those steps; the ServiceConnection callbacks then
 * reconcile this screen's playlist with the one the service already holds and replay any pending
 * auto-play request. Loading, expanding and saving the playlist go through the PlaylistManager
 * intent service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap in a new playlist
 * and resync the service and the adapter. Shuffle and repeat modes live in shared preferences,
 * while context menu actions set tracks as phone sounds behind permission steps, share them or
 * manage cached downloads, and track info is fetched by background tasks into managed dialogs
 * whose state is kept in the instance bundle.
 */
package com.cyvolor.ajah43;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also the row click and row
 * context-menu listener handed to AudioListAdapter, so all three kinds of callback read and change
 * the same fields below.
 */
public class Audio528243 extends AndromoActivity 
		implements View.OnClickListener, AudioListAdapter.RowClickListener,
		AudioListAdapter.RowContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable passes it
	 * this activity and the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = 
			new AndromoActivity.ParentChecker(); 

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
	 * it for null because it can be missing before the connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects and cleared when it disconnects or when onStop unbinds
	 * it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created and started each time the cache service connects, and cancelled and dropped in
	 * onStop so a background pass does not outlive the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

    /**
     * The value -1 marks an unresolved label; onCreate resolves it through AppUtil, and both share
     * paths use it to build the fallback text that names the app.
     */
    int appLabelRes = -1;

	/**
	 * These values serve as context menu group ids and also as permission request codes. Ringtone,
	 * notification and alarm come back as request codes in the switches of requestRingtonePermission
	 * and onRequestPermissionsResult.
	 */
	private final static int ringtoneMenuId = 1;
	private final static int notificationMenuId = 2;
	private final static int alarmMenuId = 3;
	private final static int shareMenuId = 4;
	/**
	 * Checked before the switch in onContextItemSelected, so choosing track info never reaches the
	 * per-action cases.
	 */
	private final static int getInfoMenuId = 6;
	/**
	 * These group ids take part only in the switch of onContextItemSelected; the item id that
	 * comes with them is the track index.
	 */
	private final static int downloadAndPlayTrackId = 11;
	private final static int downloadTrackId = 12;
	private final static int cancelDownloadId = 13;
	private final static int playTrackId = 14;
	private final static int playDownloadedTrackId = 15;
	private final static int pauseTrackId = 16;
	private final static int stopTrackId = 17;
	private final static int resetTrackId = 18;
	private final static int deleteDownloadedTrackId = 19;

	/**
	 * Ids for the managed dialogs opened with showDialog, built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_INFO = 3;

	/**
	 * The trackInfo fields hold what the info dialog shows; showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is outstanding. It is saved as "GettingTrackInfo", and a
	 * restored non-null value makes onCreate force a fresh playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup; cancelled when its progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	InfoTask trackInfoTask;
	/**
	 * Read by isNewLastBadUrl to decide whether stream metadata is fetched, and carried across
	 * recreation under the key "LastBad7Html"; volatile, so a write from any thread is seen by
	 * later reads.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist comes from the PlaylistManager files instead of being built directly
	 * from resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, a connected service or a refreshed adapter plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, which it keeps only while needRefresh
     * is set.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can replay it; it is also saved in the instance bundle.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist can
	 * be expanded.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
	 * is restored on recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Together with pendingRingtoneTrack this keeps the ringtone request alive across the
	 * permission dialogs and the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast reuses, so a new message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at the same value and are replaced by applyColorTheme, which onCreate
	 * calls and onToolbarSwatchReady calls again with the toolbar swatch.
	 */
	private int highlightColor = -536870913;
	private int normalColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks. serviceStarting is set when a bind is
	 * requested and is cleared only in onStop, so it stays true while bound and is what makes
	 * onStop unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the blinking time label; each blink tick flips it.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that builds the activity, so the runnables posted to it run on the UI
	 * thread; showTrackInfo and the dialog preparation rely on this to touch dialogs safely.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means no auto-play. It is consumed by whichever of onServiceConnected or
	 * refreshPlaylistAdapter gets to it first.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be this app's ServiceBinder. The service reference can still
			// come back null, which is why every use below checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The seek bar is brought up to date first, so the controls match the service before
			// the playlists are reconciled below.
			updateSeekBar();
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists. If the service already holds a non-empty list that
			// counts as the same playlist, its instance replaces ours and the adapter shows it, so
			// both sides share one object. If the service holds a different non-empty list, it
			// keeps playing that one. If it holds none or an empty one, ours is handed over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The pending auto-play is replayed here because playTrack needs a connected
				// service; an explicit track index wins over the plain auto-play flag, and both
				// are cleared so they fire once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The service is switched to the shared cache file first and this screen's own cache
			// file is loaded and merged after it; the sync task is started last so it runs against
			// the merged state.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio528243_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The disconnect only resets flags; audioCacheService itself keeps its last reference.
			cacheObserver = null;
		}
	};

	/**
	 * Toggles the visibility of the current time label while playback is
	 * paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				// When blinkState is false the label is hidden and the flag flips to true, so the
				// next tick shows it again, giving one on/off cycle per two ticks.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and current time label once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the label falls back to
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// It reschedules itself only while the service reports playing, so pausing or
					// stopping ends the chain; updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio528243.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Converts track info in an AudioItem object into human readable text.
	 * Adds included meta data depending on what is available.
	 * 
	 * @param item The AudioItem to use for the text
	 * @return Track info text
	 */
	private String buildTrackText(AudioItem item) {
		// Builds "title (album, artist, year)" with only the parts present. For example, title
		// "Song" with no album, artist "Band" and year "1999" gives "Song (Band, 1999)", and a
		// remote item then gets a space and its URI appended. Without a title the URI alone is
		// used, and in every case the text goes through the listening_to format string.
		String trackText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				trackText = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += (", " + artist);
						}
						if (hasYear) {
							trackText += (", " + year);
						}
					}
					else {
						if (hasArtist) {
							trackText += artist;
							if (hasYear) {
								trackText += (", " + year);
							}
						}
						else {
							if (hasYear) {
								trackText += year;
							}
						}
					}
					trackText += ")";
				}
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				trackText = item.uri;
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Checks the needed permission and requests it if not granted. Called 
	 * before saving an audio item as a ringtone, notification sound or alarm 
	 * sound.
	 * 
	 * @param requestCode Request code indicating the type of sound to save as
	 * @param track       0 based index of the selected track
	 */
	private void requestRingtonePermission(int requestCode, int track) {
		// The request is stored before any dialog opens, because the rationale dialog listener and
		// onRequestPermissionsResult work from these fields, not from the arguments.
		pendingRequestCode = requestCode;
		pendingRingtoneTrack = track;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {

			// No permission yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When Android says a rationale should be shown, the user confirms first, and only
				// OK asks for the permission; Cancel, an unlisted button or a dismissal drops the
				// pending request.
				showConfirmationDialog(getString(
						R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
										Audio528243.this, 
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRingtoneTrack = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRingtoneTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneTrack = -1;
					}
				});
			}
			else {
				// No rationale needed, so the system prompt is shown at once; the answer arrives
				// in onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// With the permission already held the ringtone is set at once, the request code
			// picking the sound type, and the pending request is then cleared.
			switch (requestCode) {
				case alarmMenuId:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				case notificationMenuId:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ringtoneMenuId:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneTrack = -1;
		}
	}

	/**
	 * Starts the intent service to load the playlist
	 *
	 * @param maxAgeMillis - max age of cached playlist or 0 to force a refresh
	 *                     of the playlist if it exists
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		// The PlaylistManager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts,
		// which PlaylistManagerReceiver handles; a max age of DateUtils.DAY_IN_MILLIS accepts a
		// saved file up to one day old.
		Intent intent = new Intent("com.cyvolor.ajah43.Audio528243.PlaylistManager.action.LOAD", null, this, Audio528243_PlaylistManager.class);
		intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528243_playlist.json");
		intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Signals the UI dialog to show the track info.
	 * 
	 * @param item       Track item currently being played
	 * @param result     Results of reading the Shoutcast stream meta data
	 */
	void showTrackInfo(AudioItem item, AudioLoadResult result) {
		// The task and pending item are cleared at once, so a state save after this point does not
		// restart the lookup.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// onLoaded may be called off the UI thread, so all dialog work is posted to the handler.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					String streamInfo = "";
					// The shared empty result is compared by identity and means no stream
					// metadata, so only the item's own title is shown.
					if (result != null && result != AudioLoadResult.empty()) {

						String newLine = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							// With a song title from the stream, the dialog title is the item
							// title, two line breaks, then the song title.
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline from
						// streamStatus, current and unique listeners, peak, maximum and bitrate.
						streamInfo =
								getString(result.streamStatus != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = streamInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies the fields just set into
					// the dialog views.
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadUrl(item.uri);
				}
			});
		}
	}

	void clearTrackInfoTask() { trackInfoTask = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	void clearPendingTrackInfoItem() { pendingTrackInfoItem = null; }

    /**
     * Updates and saves the shuffle play back mode
     *
     * @param shuffleMode Shuffle mode constant
     * @param displayText Text to use in a Toast to show the new mode or null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String displayText) {
        // Shuffling the local list reorders it in place; the service list is handled separately
        // below.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() :
                        null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder says it differs from the
                // local order; with no local playlist it is reshuffled unconditionally.
                boolean isDifferent =
                        playlist != null ?
                                !audioServicePlaylist.hasSameOrder(playlist) :
                                true;
                if (isDifferent) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can turn it back with valueOf; commit
                // writes synchronously before the toast shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Updates the display of the shuffle icon in the UI
     *
     * @param shuffleMode Shuffle play back mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            // Sequential draws the plain icon in the normal color and shuffle keeps the current
            // icon in the highlight color; any other value, including null, resets to the plain
            // icon in the normal color.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                filterColor = normalColor;
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
            }
            else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                filterColor = highlightColor;
            }
            else {
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(
                        normalColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(
                    filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the display of the repeat icon in the UI
     *
     * @param repeatMode Repeat play back mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon =
                findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int resourceId;
            int filterColor;
            boolean needFilter = false;
            // Off uses the repeat icon in the normal color, one-track switches to the repeat-one
            // icon and all-tracks keeps the repeat icon, both in the highlight color; anything
            // else, including null, resets to the plain icon.
            if (repeatMode == Playlist.RepeatMode.OFF) {
                resourceId = R.drawable.ic_repeat_black_24dp;
                filterColor = normalColor;
            }
            else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                resourceId = R.drawable.ic_repeat_one_black_24dp;
                filterColor = highlightColor;
            }
            else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                resourceId = R.drawable.ic_repeat_black_24dp;
                needFilter = true;
                filterColor = highlightColor;
            }
            else {
                resourceId = R.drawable.ic_repeat_black_24dp;
                filterColor = normalColor;
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        resourceId));
                repeatIcon.setColorFilter(
                        filterColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIcon.setImageDrawable(getResources().getDrawable(
                    resourceId));
            if (needFilter) {
                repeatIcon.setColorFilter(
                        ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
            }
            repeatIcon.setColorFilter(
                    filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates and saves the repeat play back mode
     *
     * @param repeatMode  Repeat mode
     * @param displayText Text to use in a Toast to show the new mode or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        // The mode goes to the service, the local list, the icon and preferences alike, so every
        // reader of getRepeatMode agrees afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Updates the shuffle and repeat icons to match the persisted modes.
     */
    private void updateModeIcons() {
        // Both icons follow the modes as getShuffleMode and getRepeatMode read them, which means
        // preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

	/**
	 * Shows a yes/no confirmation dialog.
	 *
	 * @param question              Text of the question
	 * @param positiveClickListener Listener for both dialog buttons
	 * @param cancelListener        Cancel listener
	 */
	private void showConfirmationDialog(String question,
										DialogInterface.OnClickListener positiveClickListener,
										DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		// The same listener serves OK and Cancel, so callers switch on the button id in which;
		// back or a touch outside goes to the cancel listener instead.
		builder.setMessage(question).setPositiveButton(android.R.string.ok, positiveClickListener).
				setNegativeButton(android.R.string.cancel, positiveClickListener).
				setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the display of play/pause controls based on whether the music
	 * is playing.
	 * 
	 * @param playing True if a track is playing
	 */
	private void updatePlayControls(boolean playing) {
		// Pause is shown only when the service plays and holds this screen's playlist, so playback
		// of another list leaves Play visible here.
		boolean audioPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(audioPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(audioPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Checks whether the given stream URI differs from the value stored in
     * lastBadUrl.
     *
     * @param uri Stream URI of the track
     * @return True if the value is not null and differs from lastBadUrl
     */
    private boolean isNewLastBadUrl(String uri) {
        // A null URI counts as not new; any other URI is new unless it equals lastBadUrl.
        if (uri != null) {
            return !uri.equals(lastBadUrl);
        }
        return false;
    }

    /**
	 * Requests the WRITE_SETTINGS permission. Until this is obtained, it is not
	 * possible to set an audio file as the phone ringtone, notification or
	 * alarm sound.
	 * 
	 * @param requestCode Code indicating the specific type of sound to set
	 * @param track       0 based index of the selected track
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneTrack = track;
		showConfirmationDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneTrack = -1;
					break;
				case Dialog.BUTTON_POSITIVE:
					// Opens the system screen where the user grants WRITE_SETTINGS to this
					// package; request code 50 brings the user back to onActivityResult, which
					// continues the ringtone request.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	 				intent.setData(Uri.parse("package:com.cyvolor.ajah43"));
	 				startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneTrack = -1;
			}
		});
	}

	/**
	 * Makes the playlist of the audio service match the given playlist,
	 * keeping the currently playing track selected.
	 *
	 * @param newPlaylist The playlist to hand to the audio service
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service already holds the very instance of this screen's playlist, no
				// track lookup is needed; the state is copied and the list handed over again.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service playing a different playlist keeps it, and the new list is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item and then by URI, so a track that moved, say from index 3 to 4
					// after a reload, stays selected.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index that was not found or is out of range leaves the new list's own
					// current index alone.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state so the adapter shows the
				// right play or pause marks.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, in which case the new list is
			// handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Displays a message in a Toast. Used to notify the user of status changes.
	 * 
	 * @param text The message to display
	 */
	private void showToast(String text) {
 		if (text != null && text.length() > 0) {
 			// The Toast is created once with empty text and then reused, so quick mode changes
 			// update one toast instead of queuing several.
 			if (toast == null) {
 				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
 			}
 			if (toast != null) {
 				toast.setText(text);
 				toast.show();
 			}
 		}
 	}
	 
	 /**
 	 * Sets the label for the total track playback time in the UI.
 	 * 
 	 * @param timeText - String showing the play back time
 	 */
 	private void setTotalTimeText(String timeText) {
 		if (totalTimeView == null) {
 			totalTimeView = findViewById(R.id.time_total);
 		}
 		if (totalTimeView != null) {
 			totalTimeView.setText(timeText);
 		}
 	}
	 
	 /**
 	 * Sets the view color to match the theme color.
 	 *
 	 * @param themeColor Theme color to match or -1 to use the toolbar theme
 	 */
 	private void applyColorTheme(int themeColor) {
 		// With -1 the highlight comes from the text color of the toolbar theme; if no theme is
 		// found it keeps its previous value.
 		if (themeColor == -1) {
			int theme = 
					ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				highlightColor =
						ThemeAttrs.getTextColor(
								ThemeAttrs.themedContext(this, theme));
			}
		}
		else {
			highlightColor = themeColor;
		}
		// The normal color starts equal to the highlight and is replaced by the theme's secondary
		// color for it when a toolbar theme exists; play, pause, prev, next and the labels get the
		// highlight, the shuffle and repeat indicators the normal color.
		normalColor = highlightColor;
		int theme = 
				ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			normalColor = 
					ThemeAttrs.getSecondaryColor(
							ThemeAttrs.themedContext(this, theme),
							highlightColor);
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.highlightColor, 
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.highlightColor, 
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.highlightColor);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.highlightColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.highlightColor, 
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.highlightColor, 
					PorterDuff.Mode.SRC_IN);
		}
        ImageView shuffleImage =
                findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(
                    normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage =
                findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(
                    normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.highlightColor);
        }
	}

    /**
     * Saves a copy of a specified playlist audio track and sets it as the
     * device ringtone, notification or alarm sound, depending on the type of
     * sound specified. The work is done by the IntentService
     * SetRingtoneService.
     *
     * @param trackIndex Track index in the selected playlist
     * @param ringtoneType Type of sound to set
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, a playlist, a valid index and item, not a live
        // stream, and for the ringtone type a phone service; each failure only shows a toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media.
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                    	// Notification and alarm sounds are still allowed on a device without
                    	// telephony; only the ringtone type is refused.
                    	boolean noPhoneService = !hasPhoneService();
                    	if (noPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).
									show();
                    	}
                    	else {
							// Saving the track and setting the sound is done
							// in an IntentService
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							// SetRingtoneService gets the item, the playlist folder and the type,
							// does the copy and setting off this activity, and reports back
							// through the RINGTONE_SET or ERROR broadcasts that
							// SetRingtoneReceiver listens for.
							intent.putExtra(
									"com.cyvolor.ajah43.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.cyvolor.ajah43.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.cyvolor.ajah43.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							this.startService(intent);
						}
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            // SD card not mounted yet or error
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
	
	 /**
 	 * Starts playing the selected track. Audio service needs to be active.
 	 * If it is not yet bound to the activity, it is bound here.
 	 * 
 	 * @param trackIndex Track index in the current playlist
 	 */
 	private void playTrack(int trackIndex) {
 		boolean playing = false;
 		if (playlist != null) {
 			// The index is selected even when no service is connected, so the list highlight moves
 			// regardless.
 			playlist.setCurrentIndex(trackIndex);
 		}
 		// The item is taken from the adapter rather than the playlist, so the index must match the
 		// rows the adapter shows.
 		AudioListAdapter adapter = 
 				(AudioListAdapter)recyclerView.getAdapter();
 		AudioItem audioItem = 
 				adapter != null ?
 					adapter.getItem(trackIndex) :
 					null;
 					
 		// Playback starts only with both a row item and a connected service; otherwise nothing
 		// beyond the selection change happens.
 		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			playing = true;
 		}
 		if (playing) {
            String action = audioService.getPlayAction();
 			Intent intent = new Intent(action, null, this, 
 					audioService.getClass());
 			// The service is told which track to play through the TRACK_INDEX extra of the play
 			// action.
 			intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", trackIndex);
 			startService(intent);
 			// The cached title view is dropped so updateSeekBar looks it up again and, finding it
 			// uncached, shows the new now-playing text.
 			trackTitleView = null;
 			// If the binding was lost, binding again with the same intent resumes updates through
 			// onServiceConnected; otherwise the seek bar is refreshed at once.
 			if (!serviceBound) {
 				serviceStarting = true;
 				bindService(intent, playlistServiceConnection, 
 					Context.BIND_AUTO_CREATE);
 			}
 			else {
				updateSeekBar();
 			}
 		}
 	}
	 
	 /**
 	 * Sets the label for the current playback time in the UI.
 	 * 
 	 * @param timeText String currently playback time
 	 */
 	private void setCurrentTimeText(String timeText) {
 		if (currentTimeView == null) {
 			currentTimeView = findViewById(R.id.time_current);
 		}
 		if (currentTimeView != null) {
 			currentTimeView.setText(timeText); 
 		}
 	}
	 
	 /**
     * Gets the name (without spaces) of the event for this activity type.
     *
     * @return String containing the event name.
     */
    private static String getEventName() {
    	// Returns "audio_event" every time.
    	return ("Audio").toLowerCase() + "_event";
    }

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value, so callers must pass one of those three even when only building an
	 * error toast.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
						ringtoneType);
		}
		return getString(typeNameId);
	}

	/**
 	 * Sets the track title in the UI and stores it in variable statusText.
 	 * 
 	 * @param title String containing the track title
 	 */
 	private void setTrackTitle(String title) {
 		// statusText remembers the shown title so updateSeekBar and the stopped-state handling can
 		// tell the no_track placeholder from a real title, and it is saved for recreation.
 		statusText = title;
 		if (trackTitleView == null) {
 			trackTitleView = findViewById(R.id.track_title);
 		}
 		if (trackTitleView != null) {
 			trackTitleView.setText(title); 
 		}
 	}


	 /**
	  * Starts the PlaylistManager intent service to asynchronously refresh the
	  * playlist.
	  */
	 private void expandPlaylist() {
		 Intent intent =
				 new Intent("com.cyvolor.ajah43.Audio528243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528243_PlaylistManager.class);
		 // The manager's current playlist is set before the service starts, so the expand action
		 // finds it when it runs.
		 Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		 expander.id = "Audio528243/playlist_968321_647135_528243";
		 expander.syncMode = Playlist.SyncMode.AUTOMATIC;
		 expander.shuffleMode = getShuffleMode();
		 expander.repeatMode = getRepeatMode();
		 expander.ownerClassName = getClass().getName();
		 Audio528243_PlaylistManager.setCurrentPlaylist(expander.build());
		 // The service gets the resource ids of the four track arrays and the file name, and saves
		 // the expanded list itself; the progress shown next is hidden by the PLAYLIST_EXPANDED or
		 // ERROR_EXPANDING broadcasts, or by onStop.
		 intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528243_track_files);
		 intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528243_track_titles);
		 intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528243_track_descriptions);
		 intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528243_track_types);
		 intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528243_playlist.json");
		 intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		 startService(intent);
		 showRefreshProgress();
	 }

	 /**
     * Updates the adapter data to match the current playlist.
     */
    private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity as context, row click
            // listener and context-menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio528243));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.
                    getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position saved under "listIndex" by savePlaylistPosition is restored, 0
            // when nothing was saved.
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so it does not interrupt this list's own playback; the flags are
				// cleared either way, making auto-play one-shot.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
    }
	 
	 /**
    * Gets the SharedPreferences object used to save and retrieve persistent
    * settings.
    *
    * @return The SharedPreferences object
    */
   private SharedPreferences getAudioPreferences() {
       // A named preferences file rather than getPreferences, so the shuffle and repeat modes are
       // shared by everything that opens this name; the list scroll position uses the per-activity
       // file instead.
       return getSharedPreferences(
               "com.cyvolor.ajah43.AudioActivity",
               MODE_PRIVATE);
   }

    /**
     * Gets the playback repeat mode from SharedPreferences, the current
     * playlist or the audio service in that order.
     *
     * @return Persisted repeat mode or Off
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant. It never returns null, so the fallbacks below run only when no preferences
            // object is available.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the playback shuffle mode from SharedPreferences, the current
     * playlist or the audio service in that order.
     *
     * @return Persisted shuffle mode or Sequential
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // As with the repeat mode, an unknown stored name throws, and the playlist or service
            // values are consulted only without a preferences object.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
	 
	 /**
     * Saves the position and play back state of the current playlist.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example in an empty list, position 0 is stored.
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            //Save values
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as an
                        // int.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Checks whether the audio service is bound and playing the playlist of
	 * this activity.
	 *
	 * @return True if the service playlist is the current playlist
	 */
	private boolean isPlaylistPlaying() {
		// True whenever the service holds this list, paused or stopped included; it is the gate
		// most UI updates use.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M there is no runtime WRITE_SETTINGS permission, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Checks to see if the device has telephony service. Used to save audio as
	 * a ringtone.
	 *
	 * @return True if phone service is present
	 */
	private boolean hasPhoneService() {
		TelephonyManager teleService = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only a phone type of
		// PHONE_TYPE_NONE reports none.
		return teleService == null ||
						teleService.getPhoneType() !=
								TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		// If the options menu does not exist yet, progressPending records the request so
		// onCreateOptionsMenu can replay it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		// The pending flag is cleared too, so a menu created later does not show a spinner for a
		// finished request.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	 
	 /**
 	 * Updates the seek bar to match the state of the audio service. Called
 	 * when the activity is started, when audio playback starts or 
 	 * changes.
 	 */
 	 private void updateSeekBar() {
		 // The seek bar is looked up on each call because onStop drops the reference.
		 seekBar = findViewById(R.id.seekbar);
		 if (seekBar != null) {
			 if (audioService != null && isPlaylistPlaying()) {
				 seekBar.setEnabled(true);
				 if (audioService.isPrepared()) {
					 seekBar.setMax(audioService.getDuration());
					 // The title is replaced only when no title view is cached yet or the current
					 // text is empty or the no_track placeholder, so a title already on screen,
					 // such as an error message from an ERROR broadcast, stays.
					 if (trackTitleView == null || statusText == null ||
							 statusText.equals(getString(
									 R.string.no_track))) {
						 setTrackTitle(audioService.getNowPlayingText());
					 }
					 int seekPosition = audioService.getCurrentPosition();
					 String currentTimeText;
					 if (seekPosition != -1) {
						 seekBar.setProgress(seekPosition);
						 currentTimeText =
								 TimeFormatter.format(seekPosition);
					 }
					 else {
						 seekBar.setProgress(0);
						 currentTimeText = "0:00";
					 }
					 setCurrentTimeText(currentTimeText);
					 int totalTimeInMillisecs = audioService.getDuration();
					 currentTimeText =
							 totalTimeInMillisecs != -1 ?
									 TimeFormatter.format(totalTimeInMillisecs) :
									 "0:00";

					 setTotalTimeText(currentTimeText);
					 // Starts the once-a-second progress updates, which stop by themselves when
					 // playback ends.
					 if (audioService.isPlaying()) {
						 seekBar.postDelayed(progressUpdater, 1000);
					 }
				 }
				 else {
					 seekBar.setProgress(0);
				 }
				 // The listener seeks only while this playlist is in the service, but the time
				 // label follows the drag in every case.
				 seekBar.setOnSeekBarChangeListener(
						 new SeekBar.OnSeekBarChangeListener() {

							 @Override
							 public void onProgressChanged(SeekBar seekBar,
														   int progress, boolean fromUser) {
								 if (fromUser && audioService != null) {
									 if (isPlaylistPlaying()) {
										 audioService.seekTo(progress);
									 }
									 String currentTimeText =
											 TimeFormatter.format(progress);
									 setCurrentTimeText(currentTimeText);
								 }
							 }

							 @Override
							 public void onStartTrackingTouch(SeekBar seekBar) {
							 }

							 @Override
							 public void onStopTrackingTouch(SeekBar seekBar) {
							 }
						 }
				 );
				 updatePlayControls(audioService.isPlaying());
			 }
			 else {
				 // When the service plays something else or nothing, the bar is disabled and every
				 // label reset, and the list is redrawn so no row stays highlighted.
				 seekBar.setEnabled(false);
				 seekBar.setProgress(0);
				 updatePlayControls(false);
				 setCurrentTimeText("0:00");
				 setTotalTimeText("0:00");
				 setTrackTitle(getString(R.string.no_track));
				 stopBlinking();
				 RecyclerView.Adapter adapter = recyclerView.getAdapter();
				 if (adapter != null) {
					 adapter.notifyDataSetChanged();
				 }
			 }
		 }
	 }

	 /**
     * Starts the PlaylistManager intent service to save the playlist to disk.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.cyvolor.ajah43.Audio528243.PlaylistManager.action.SAVE", null, this, Audio528243_PlaylistManager.class);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME",
                "Audio528243_playlist.json");
        // The manager is given the list before the save action starts, so the service saves this
        // instance.
        Audio528243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
 	 * Starts blinking the current time label.
 	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
 	 * Stops blinking and restores the current time label to its normal state.
 	 */
	private void stopBlinking() {
		// The label is made visible afterwards because a stop that follows a hiding tick would
		// leave it invisible.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks whether the cached file of a track exists.
	 *
	 * @param fileName Cached file name
	 * @return True if the cached file exists
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// Called from CacheSyncTask on a background thread; an empty or null name counts as no
		// file.
		return audioCacheService != null && fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onClick(View view) {
	 	if (view != null) {
 			int id = view.getId();
 			if (id == R.id.play) {
 				if (audioService != null) {
 					// Play hands this screen's list to the service and asks for its current track;
 					// the PLAYER_TYPE extra is 0 as in the other play intents.
 					audioService.setPlaylist(playlist);
 					audioService.startPosition = 0;
 					String action = audioService.getPlayAction();
 					Intent intent = new Intent(action, null, this, 
 							audioService.getClass());
				 	int trackIndex = 0;
				 	if (playlist != null) {
					 	trackIndex = playlist.getCurrentIndex();
				 	}
 					intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", trackIndex);
 					intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
 				}
 			}
 			else if (id == R.id.pause) {
 				// Pause and stop act only with a connected service and otherwise do nothing.
 				if (audioService != null) {
 					String action = audioService.getPauseAction();
 					Intent intent = new Intent(action, null, this, 
 							audioService.getClass());
 					startService(intent);
 				}
 			}
            else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
			else if (id == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local selection moves and the list is redrawn so the highlight follows.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
 					RecyclerView.Adapter adapter =
 							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
 				}
 				else {
 					Toast.makeText(this, 
 							R.string.error_no_playlist, 
 							Toast.LENGTH_LONG).show();
 				}
 			}
 			else if (id == R.id.next) {
 				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass());
					startService(intent);
 				}
 				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
 					RecyclerView.Adapter adapter =
 							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
 				}
 				else {
 					Toast.makeText(this, 
 							R.string.error_no_playlist, 
 							Toast.LENGTH_LONG).show();
 				}
 			}
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // Toggles between sequential and shuffle; any mode other than sequential switches
                // to sequential.
                if (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(
                            R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode =
                            Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(
                            R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();

                // Cycles off, then one track, then all tracks, then off again, each step with its
                // own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
	 
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, as built by
		// onRowContextMenu; View.NO_ID goes to the superclass.
		int index = item.getItemId();
		if (index == View.NO_ID) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == getInfoMenuId) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Opening the progress dialog starts the lookup: onPrepareDialog reads
					// pendingTrackInfoItem and picks the task type.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		boolean playTrack = false;
		Intent intent = null;
		switch (groupId) {
			// Each phone-sound action first makes sure settings can be written, then goes through
			// the storage permission step; disabled actions do nothing.
			case ringtoneMenuId:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ringtoneMenuId, index);
					}
					else {
						requestWriteSettingsPermission(ringtoneMenuId, index);
					}
				}
				break;
			case notificationMenuId:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(notificationMenuId, index);
					}
					else {
						requestWriteSettingsPermission(notificationMenuId, index);
					}
				}
				break;
			case alarmMenuId:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(alarmMenuId, index);
					}
					else {
						requestWriteSettingsPermission(alarmMenuId, index);
					}
				}
				break;
			case shareMenuId:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackText = buildTrackText(audioItem);
							// An empty text falls back to the listening_to format with the app
							// name.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
										AppUtil.getAppName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case downloadAndPlayTrackId:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so the
						// Android PendingIntent cache treats the two pending intents, and those of
						// other tracks, as separate entries.
						int requestCode = IdGenerator.next();
						Playlist trackPlaylist = playlist;
						String trackTitle = audioItem.title;
						// The intent the cache service fires when the download ends: it plays this
						// track index and carries the playlist id, the manager prefix, the title
						// when present and a nested pending intent that reloads the playlist file.
						Intent autoPlayIntent = new Intent(
								"com.cyvolor.ajah43.audio.action.PLAY",
								null, this, AudioService.class);
						autoPlayIntent.putExtra(
								"com.cyvolor.ajah43.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra(
								"com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
						if (trackPlaylist != null) {
							autoPlayIntent.putExtra(
									"com.cyvolor.ajah43.extra.PLAYLIST_ID",
									trackPlaylist.id);
						}
						autoPlayIntent.putExtra(
								"com.cyvolor.ajah43.extra.PLAYLIST_MANAGER_PREFIX",
								Audio528243_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra(
									"com.cyvolor.ajah43.extra.TITLE", trackTitle);
						}
						String playlistName = "Audio528243_playlist.json";
						Intent playlistLoadIntent = Audio528243_PlaylistManager.createLoadIntent(this, playlistName);
						autoPlayIntent.putExtra(
								"com.cyvolor.ajah43.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										playlistLoadIntent,
										0));
						PendingIntent autoPlayPendingIntent =
								PendingIntent.getService(this, requestCode,
										autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent carries the same URI and auto-play intent to the
							// service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.uri, false, true,
										autoPlayPendingIntent);
							}
							else {
								intent = new Intent(
										"com.cyvolor.ajah43.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY",
										true);
								intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY_INTENT",
										autoPlayPendingIntent);
								startService(intent);
							}
							playTrack = true;
							break;
						}
						// Reached only when the auto-play PendingIntent could not be created; the
						// user is told and the selection counts as handled.
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case downloadTrackId:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// The bound service is used when present; otherwise the download is
						// requested through a DOWNLOAD intent with auto-play off.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.cyvolor.ajah43.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY",
								false);
						startService(intent);
						return true;
					}
				}
				break;
			case cancelDownloadId:
				// Cancelling needs a bound cache service; without one the case just ends.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case playTrackId:
				// fall thru
			case playDownloadedTrackId:
				playTrack(index);
				playTrack = true;
				break;
			case pauseTrackId:
				// Pause and stop apply only when the row is the current track of the list the
				// service holds; any other row falls through to the plain true result.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case stopTrackId:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case resetTrackId:
				if (audioService != null && playlist != null) {
					boolean success = false;
					// The current track is rewound in the service. For any other track, 0 is
					// passed for its URI to setProgress of the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
						}
						success = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index), 0);
						success = true;
					}
					if (success) {
						// A successful reset redraws the rows so the cleared progress shows.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case deleteDownloadedTrackId:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The file is deleted through the bound service if present, otherwise
						// through a DELETE intent to the cache service.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.cyvolor.ajah43.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (playTrack) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		// Every recognised group counts as handled, even when its branch did nothing.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio528243_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
    public String [] getParentClassNamesArray() {
		// The parent classes come from the activity_000_classes string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes); 
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
 	 * Handles the result of the WRITE_SETTINGS permission screen.
 	 */
	@Override
 	protected void onActivityResult(int requestCode, 
 									int resultCode, 
 									Intent intent) {
 		// Request code 50 is the one requestWriteSettingsPermission uses; a grant continues into
 		// the storage permission step with the stored request, a refusal drops it.
 		if (requestCode == 50) {
 			// Returned from the WRITE_SETTINGS permission screen
 			if (canWriteSettings()) {
 				if (this.pendingRequestCode != -1 && 
 					this.pendingRingtoneTrack != -1) {
 					requestRingtonePermission(this.pendingRequestCode,
 							this.pendingRingtoneTrack);
 				}
 			}
 			else {
 				// Did not receive permission
 				this.pendingRequestCode = -1;
 				this.pendingRingtoneTrack = -1;
 			}
 		}
		super.onActivityResult(requestCode, resultCode, intent);
 	}
 	 
 	@Override
 	public void onBackPressed() {
 		super.onBackPressed();
 	}
	
	@Override
	public void onRowClick(int index) {
        // Negative indexes, such as a row no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
 	public void onRowContextMenu(ContextMenu contextMenu, int index) {

		// Items use the action as group id and the track index as item id, which
		// onContextItemSelected decodes; the info entry appears only for a real item and the
		// ringtone entry only with phone service.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(
						getInfoMenuId, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(
						ringtoneMenuId, index, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(
						notificationMenuId, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(
						alarmMenuId, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(
						shareMenuId, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	localBroadcastManager = 
    			LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Audio528243_activity_title);
    	// The music controls are inflated from the stub first, because the buttons looked up next
    	// live in that layout; setInflatedId with NO_ID leaves the inflated root's own id in
    	// place.
    	ViewStub stub = 
    			findViewById(
    					R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(
    				R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    		View musicControls = stub.inflate();
    		if (musicControls == null) {
    			// Inflation failed
    			stub.setVisibility(View.GONE);
    		}
    	}
    	if (playButton == null) {
    		playButton = findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null) {
    		pauseButton = findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	ImageButton prevButton = findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton = findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
    	// The layout must contain the recycler view; it is used without a null check here and in
    	// later methods.
    	recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppUtil.getAppNameId(this);
        }
        boolean trackInfoActive = false;
        // A non-null bundle means recreation, so the dialog state, status text and menu flags are
        // restored; a restored pending info item also marks the track info as active.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem =
            		bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast =
                    bundle.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    bundle.getString("TrackInfoDescription");
            trackInfoScrollY =
                    bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the screen does not replay the
        // track.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the PlaylistManager is not busy, an expandable playlist is loaded from its saved file
        // and a fixed one built straight from the resource arrays; if it is busy, the playlist
        // stays null until its broadcast delivers one.
        if (!Audio528243_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio528243_track_types,
                            R.array.Audio528243_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                /*
                 * Load the saved playlist if it is less than 1 day old, or
                 * force a reload while track info is shown or pending.
                 */
                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio528243/playlist_968321_647135_528243";
                expander = expander.fromResources(this,
                                R.array.Audio528243_track_files,
                                R.array.Audio528243_track_titles,
                                R.array.Audio528243_track_descriptions,
                                R.array.Audio528243_track_types);
                expander.syncMode = Playlist.SyncMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is still working, only a fresh launch recomputes the flags; a
            // spinner is shown when it is expanding.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio528243_track_types,
                                R.array.Audio528243_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio528243_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The theme colors are applied last, once the controls inflated above exist.
        applyColorTheme(-1);
    }

	/**
 	 * Creates the track info dialog and the progress dialog shown while the
 	 * track info is read.
 	 * */
 	@Override
 	protected Dialog onCreateDialog(int dialogId) {
 		Dialog dialog = null;
 		switch (dialogId) {
 			case DIALOG_TRACK_INFO:
 				// The inflated view is kept in trackInfoView so onPrepareDialog and
 				// onSaveInstanceState can reach its children.
 				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
 				dialog = new AlertDialog.Builder(
 						this).
 						setTitle(R.string.track_info_dialog_title).
 						setView(trackInfoView).
 						setPositiveButton(android.R.string.ok,
 								new DialogInterface.OnClickListener() {
 									@Override
 									public final void onClick(DialogInterface dialog, int which) {
 											showingTrackInfo = false;
 									}
 								})
 						.setOnCancelListener(new DialogInterface.OnCancelListener() {
 									@Override
 									public final void onCancel(DialogInterface dialog) {
 											showingTrackInfo = false;
 									}
 								})
 						.create();
				break;
			case DIALOG_GETTING_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).
                        setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the lookup and removes the
                                // dialog, so the next showDialog builds it anew.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(
                                            DIALOG_GETTING_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog =
                        super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(
				R.menu.audio_list_options_menu,
				menu);
		// The share item is shown as an action with its icon when enabled and removed from the
		// menu otherwise.
		if (shareMenuVisible) {
			MenuItem shareItem = 
					menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
    			shareItem.setShowAsAction(
    				MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed, and a spinner
		// requested before the menu existed is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this,
    			findViewById(R.id.contentAdLayout));
    }

	@Override
    protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
        }
		// The blink ticker would otherwise keep running and hold this activity.
		if (this.blinkController != null) {
			this.blinkController.stop();
		}
        // Clearing these after cancelling keeps late callbacks from using the service or
        // restarting the lookup.
        this.pendingTrackInfoItem = null;
        this.audioService = null;
		super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Choosing this item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the reloaded list can come back to it in
                // refreshPlaylistAdapter.
                savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
 				handled = true;
 				break;
 			}
        	// Repeat entries act only with a playlist loaded; otherwise the item goes to the
        	// superclass.
        	case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        	case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        	case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String trackText = "";
                // A prepared service supplies the now-playing text, plus the URI for a remote
                // item; without one the current item of the local list is formatted instead, and
                // an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(
                                    R.string.no_track))) {
                        trackText =
                                getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = buildTrackText(audioItem);
                }
                if (trackText.length() == 0) {
                    trackText = getString(
                            R.string.listening_to, AppUtil.getAppName(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            }
        	// handled stays false for both shuffle items, so after the mode change the item is
        	// also passed to the superclass.
        	case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        	case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
        	return super.onOptionsItemSelected(item);
        }
        return true;
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so a later refresh or restart can restore
		// it.
		savePlaylistPosition();
		this.retaining = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Each of the artist, album, year, stream and description rows shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView =
                            trackInfoView.
                                    findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(
                                            R.string.track_has_no_title));
                    }
                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            trackInfoView.
                                    findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            trackInfoView.
                                    findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            trackInfoView.
                                    findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.
                                    findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            trackInfoView.
                                    findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_INFO) {
            if (pendingTrackInfoItem != null) {
                final AudioItem trackInfoAudioItem =
                        pendingTrackInfoItem;
                // For streams, metadata is fetched only when the URI differs from lastBadUrl.
                // Otherwise the dialog opens with the title and description only.
                if (trackInfoAudioItem.type.isLiveStream()) {
                    if (isNewLastBadUrl(trackInfoAudioItem.uri)) {
                        // The callback keeps the item for showTrackInfo; the task is stored first
                        // so a cancel of the progress dialog can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoItemCallback(this, trackInfoAudioItem));
                        trackInfoTask = streamInfoTask;
                        // The result arrives through onLoaded, and showTrackInfo posts to the
                        // handler before touching any dialog.
                        streamInfoTask.execute(trackInfoAudioItem.uri);
                    }
                    else {
                        //Same info as before
                        showTrackInfo(trackInfoAudioItem,
                                AudioLoadResult.empty());
                    }
                }
                else {
                    // Files and assets share one callback type; assets are read through a file
                    // descriptor, other items by URI.
                    final TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, trackInfoAudioItem);
                    if (trackInfoAudioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFileName =
                                    trackInfoAudioItem.uri;
                            // After a rotation the list may not be loaded again yet; its manager
                            // still holds it.
                            Playlist trackPlaylist = playlist != null ? playlist : Audio528243_PlaylistManager.getCurrentPlaylist();
                            String audioFolder = trackPlaylist != null ? trackPlaylist.folder : null;
                            String filename = audioFolder != null &&
                                    !"".equals(audioFolder) ?
                                    audioFolder + "/" + assetFileName :
                                    assetFileName;
                            assetInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // An unreadable asset ends the lookup. The task and pending item are
                            // cleared, and the dialog shows the title and description alone through
                            // the handler once this prepare call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoReadyTask(this, trackInfoAudioItem));
							}
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(trackInfoAudioItem.uri);
                    }
                }
            }
            else {
                // With nothing pending, for example when the progress dialog is restored after its
                // request already ended, the dialog is dismissed and a toast tells so. The removal
                // is posted so it runs after preparation.
                if (handler != null) {
                    handler.post(new TrackInfoFailedTask(this));
                }
            }
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = 
				menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked submenu entries follow the stored modes each time the menu opens.
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code is the menu id used when asking, so each grant sets the matching sound
		// type for the stored track; an empty result array means the request was cancelled.
		switch (requestCode) {
			case ringtoneMenuId: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingRingtoneTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case notificationMenuId: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingRingtoneTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case alarmMenuId: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingRingtoneTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, granted or not.
		this.pendingRequestCode = -1;
		this.pendingRingtoneTrack = -1;
	}
	 
	@Override
	protected void onRestart() {
    	super.onRestart();
    	// Only file-backed playlists react to a restart: an expanded list is expanded again and a
    	// saved one reloaded if under a day old.
    	if (playlistExpandable) {
    		AdLoader.refresh();
    		PlaylistStatus status =
    				Audio528243_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED) {
    			startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }
	 
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
	}
	 
	@Override
    protected void onResume() {
        super.onResume();
    }
	 
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being kept across a configuration change; onPause resets it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those onCreate reads, or the restored dialog and flags
        // come back empty.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows; otherwise no offset is
        // stored and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView !=  null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
          
	@Override
	protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound only when neither bound nor already binding, which keeps a
        // second start from binding twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            String action = "com.cyvolor.ajah43.audio.action.START";
            Intent intent = new Intent(action, null,
                    this, AudioService.class);
            intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so one start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            String action =
                    "com.cyvolor.ajah43.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            action = "com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.cyvolor.ajah43.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.cyvolor.ajah43.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.cyvolor.ajah43.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(
            		audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            String action =
                    "com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            action = "com.cyvolor.ajah43.SetRingtoneService.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
             String action =
                     "com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_LOADED";
             IntentFilter filter = new IntentFilter(action);
             action = "com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
             filter.addAction(action);
             action = "com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_SAVED";
             filter.addAction(action);
             action = "com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
             filter.addAction(action);
             action = "com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.ERROR";
             filter.addAction(action);
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             playlistManagerReceiver =
                     new PlaylistManagerReceiver();
             if (playlistManagerReceiver != null) {
                 localBroadcastManager.registerReceiver(playlistManagerReceiver,
                         filter);
             }
         }
         // Brings the controls in line with whatever the service is doing, with the stale seek bar
         // reference dropped.
         updateSeekBar();
	 }      

	@Override
	protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio528243_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceStarting stays true after the connection comes up, so this unbinds whenever a
        // bind was requested; both flags are reset so the next onStart binds again.
        if (serviceStarting) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
	 
	@Override
    protected void onToolbarSwatchReady(
    		int toolbarColor, int highlightColor) {
    	// A toolbar color of -1 leaves the control background unchanged; the highlight color is
    	// applied in every case.
    	if (toolbarColor != -1) {
    		this.toolbarColor = toolbarColor;
    		LinearLayout musicControlsLayout =
    				findViewById(
    						R.id.music_controls);
    		if (musicControlsLayout != null) {
    			musicControlsLayout.
    				setBackgroundColor(this.toolbarColor);
    		}
    	}
    	applyColorTheme(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {    	 

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvolor.ajah43.SetRingtoneService.ERROR".equals(action);
            }
        }
	}

	//
	//Playlist manager broadcast receiver
	//
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false without a
                // service, true when the service has no list or holds the same playlist.
                boolean isSamePlaylist =
                        !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().
                                        isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // The loaded list is read from the manager's static slot, and the stored modes
                // override whatever modes the file held.
                Playlist loadedPlaylist = Audio528243_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded list is written back at once, and a service that held this
                    // playlist is then given the new instance.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built afresh from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist =
                        !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().
                                        isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // Same handling as a load, except that no save is started here because the expand
                // request already asked the service to save.
                Playlist expandedPlaylist = Audio528243_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.cyvolor.ajah43.Audio528243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.cyvolor.ajah43.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // an expanding error hides the spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

	//
	//Audio cache service broadcast receiver
	//
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	//
	//Audio service broadcast receiver
	//
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list does not drive these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.cyvolor.ajah43.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue =
                        intent.getStringExtra(
                                "com.cyvolor.ajah43.extra.STATE");
                intent.getIntExtra(
                        "com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                stateValue);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopping resets the bar and time and blanks a real title, leaving the
                    // no_track placeholder as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(
                                        R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateSeekBar sets the maximum and restarts the once-a-second updates.
                    case Playing: {
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                /*
                 * Update the list view highlighting to match the playback
                 * state
                 */
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyvolor.ajah43.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int progress =
                            intent.getIntExtra(
                                    "com.cyvolor.ajah43.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(
                            TimeFormatter.format(progress));
                }
            }
            else if ("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.cyvolor.ajah43.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a new text arriving while the
                // service is stopped blanks the title instead, unless it already shows the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(
                                    R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.cyvolor.ajah43.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.cyvolor.ajah43.extra.ERROR_MESSAGE");
                // An error message replaces the title, and updateSeekBar keeps it there because it
                // is not the placeholder.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist tracks in line with the cached
     * files and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Runs on a background thread and reads the activity fields playlist, audioCacheService
         * and audioService directly.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = AutoCacheSettings.isCacheEnabled();
                boolean autoDownload = AutoCacheSettings.isAutoDownloadEnabled();
                // With a service, each tracked item has its downloaded flag reconciled with the
                // file on disk, queued items are downloaded when auto-download is on, and stale
                // playing marks are reset; the track the service is playing then gets its live
                // status.
                if (audioService != null) {
                    // When the service plays another playlist, isCurrent is false, so no track
                    // below is treated as the playing one, whatever isSameTrack returns.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = isCurrent ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded mark without an enabled cache and an existing
                                    // file is cleared.
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isPlayingItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING, PLAYING or PAUSED; when the
                            // service is neither playing nor paused its status is left untouched.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState playbackStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled; nothing is
                    // queued for download and no playback status is written.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn on the UI thread only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
