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
 * Besides the button click listener used by every playback control wired in onCreate, it
 * implements the row click and row context menu callbacks of AudioListAdapter;
 * refreshPlaylistAdapter passes the activity itself three times to the adapter constructor, along
 * with the playlist and the row layout.
 */
public class Audio528259 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.RowClickListener,
        AudioListAdapter.RowContextMenuListener {

    // Cache async task for file sync
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection just before execute. Both doInBackground and onPostExecute reach
         * the activity's playlist, services and list through it, so it must be assigned before the
         * task runs or the first dereference fails.
         */
        Audio528259 host;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and returns a Boolean telling whether any cache entry was
         * changed. With the audio service bound, it also stamps the live playback state onto the
         * playing track and resets stale PLAYING or STREAMING entries; without it, only the
         * downloaded flag and the DOWNLOADED state are reconciled. Both loops check isCancelled on
         * each pass, so the cancel in onStop ends the work after the current item.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean fileAvailable;
            boolean dataChanged = false;
            // With no playlist or no cache service both loops are skipped, and false is returned
            // so onPostExecute does not redraw.
            if (host.playlist != null && host.audioCacheService != null) {
                boolean autoCacheEnabled = AutoCacheSettings.isCacheEnabled();
                boolean allowDownload = AutoCacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // When the service is on another playlist the empty item stands in for the
                    // playing one, and every later use of isPlayingItem is paired with
                    // playlistIsPlaying, so rows of this list are then never treated as playing.
                    boolean playlistIsPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem playingItem = playlistIsPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = host.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i += 1) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            // Only URIs the cache service tracks get their cache state fixed;
                            // untracked rows go straight to the playback status update further
                            // down.
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    fileAvailable = false;
                                    // A cached file counts only while auto caching is on and the
                                    // recorded file name is non-empty and exists on disk. With
                                    // caching off, every downloaded item is therefore marked not
                                    // downloaded.
                                    if (autoCacheEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = true;
                                    }
                                    // A downloaded flag whose file is missing, or whose name is
                                    // empty, is cleared, and the row is marked changed so the list
                                    // redraws.
                                    if (!fileAvailable) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED while the flag does not: the flag
                                    // is set when the file exists, otherwise the state drops back
                                    // to NONE. Either way the row counts as changed.
                                    fileAvailable = false;
                                    if (autoCacheEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = true;
                                    }
                                    if (fileAvailable) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // The state is read from the cacheItem fetched before the updates
                                // above, not fetched again.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are handed to download only when auto download is
                                // on and the item is downloadable and not a live stream; otherwise
                                // they stay queued.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isPlayingItem)) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the playing track of this playlist, for example
                                    // after the service moved on to another track or another list.
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // For the playing track the status comes from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. In any other service
                            // state the continue skips setting dataChanged and leaves the entry as
                            // it is.
                            if (playlistIsPlaying && isPlayingItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // The branches mirror the ones above, but each unchanged row ends in continue
                    // so only real updates set dataChanged; a downloaded item whose file still
                    // exists is left untouched.
                    int playlistSize = host.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i += 1) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    fileAvailable = false;
                                    if (autoCacheEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = true;
                                    }
                                    if (!fileAvailable) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                    } else {
                                        // A downloaded item whose file is still present needs no
                                        // update and does not count as a change.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileAvailable = false;
                                    if (autoCacheEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        fileAvailable = true;
                                    }
                                    if (fileAvailable) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task extends the raw AsyncTask type, whose result is
            // an Object; onPostExecute unboxes it again.
            return new Boolean(dataChanged);
        }

        /**
         * Runs on the main thread after doInBackground and redraws the whole list only when an
         * entry changed, the task was not cancelled and the list view exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean dataChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && dataChanged && host.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = host.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Audio service
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder's serviceRef when cacheConnection connects and null until then.
     * Several context actions fall back to starting AudioCacheService with an intent while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate; all three receivers are registered and unregistered through it, so only
     * broadcasts sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started each time the cache service connects and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content of the track info dialog, inflated once in onCreateDialog for dialog 2.
     * onPrepareDialog fills its sections, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is restored in onPrepareDialog only when a
     * description is shown, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The track strings hold what the track info dialog shows. They survive recreation through the
     * saved state, and a null or empty one hides its heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the details arrive or the fetch is cancelled. It is saved
     * under GettingTrackInfo so a recreated screen knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch in progress for trackInfoItem; cancelled by the progress dialog's cancel listener
     * and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * URI compared by isNewLastBadUrl; saved and restored under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource track list is expandable. Such a list is loaded or expanded by the
     * playlist manager service, saved in onStop, and refreshed in onRestart; it is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available; it is
     * cleared after it is acted on.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when refreshNeeded holds and null otherwise, in which case
     * the progress helpers just record a pending request.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh progress request made before the menu item existed; onCreateOptionsMenu
     * shows the progress once it finds the item. Saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up; its OK button and its cancel clear it. When it is
     * set, onCreate loads an expandable list with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // Hold a reference to the current playlist
    private Playlist playlist;
    private AudioCacheApi cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached view lookups; each setter looks its view up on first use. onStop clears titleView and
     * seekBar, and playTrack clears titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been read yet.
     */
    int appLabelRes = -1;
    /**
     * Both pending fields use -1 for no request. While a permission prompt or the write settings
     * screen is open they hold the sound kind, 1, 2 or 3, and the row chosen in the context menu.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestRow = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and for an indicator whose mode is on; applyThemeColors replaces
     * it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from the toolbar theme and the active colour.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * serviceBound follows the audio connection. bindRequested is set as soon as bindService is
     * called, so onStart does not bind again while the connection is pending, and onStop only
     * unbinds a connection it asked for.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These feature switches gate the context menu items and the share action; each starts true
     * and none is reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private static boolean defaultEnabled = true;
    /**
     * Flipped by the blink runnable on each run, so the current time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it from fetch callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text put in the title line by setTrackTitle, kept even when the view is missing. It is
     * compared with the no_track string to tell whether a real title is showing, and saved as
     * StatusText.
     */
    private String statusText;

    // Screen orientation change
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. It is played once
     * the playlist and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Its runnable flips the current time label between visible and invisible each time it runs.
     * It is started when this playlist is paused, and stopped by stopBlinking and in onDestroy.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio528259.this.currentTimeView != null) {
                Audio528259.this.currentTimeView.setVisibility((Audio528259.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
                Audio528259.this.blinkVisible = !Audio528259.this.blinkVisible;
            }
        }
    });

    /**
     * On connect it shares playlists with the service: it adopts the service's instance when both
     * hold the same list, or gives the service this list when the service has none. A different
     * non-empty service playlist is left alone. A pending autoplay is then carried out, and the
     * indicators are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder carries a reference to the service rather than the service itself; the
            // later steps check the result for null.
            Audio528259.this.audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            Audio528259.this.serviceBound = true;
            Audio528259.this.refreshPlaybackUi();
            if (Audio528259.this.audioService != null && isPlayingThisPlaylist()
                    && Audio528259.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio528259.this.blinkController != null) {
                    Audio528259.this.blinkController.start();
                }
            }
            if (Audio528259.this.playlist != null && Audio528259.this.audioService != null) {
                Playlist serviceListPlaylist = Audio528259.this.audioService.getPlaylist();
                // An absent or empty service playlist is replaced by this screen's list, so the
                // play button works before anything has been played.
                if (serviceListPlaylist == null || serviceListPlaylist.size() == 0) {
                    Audio528259.this.audioService.setPlaylist(Audio528259.this.playlist);
                    Audio528259.this.audioService.startPosition = 0;
                    Audio528259.this.audioService.setAutoResume(false);
                } else if (Audio528259.this.playlist.isSamePlaylist(serviceListPlaylist)) {
                    Audio528259.this.playlist = serviceListPlaylist;
                    Audio528259.this.audioService.startPosition = 0;
                    Audio528259.this.audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio528259.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceListPlaylist);
                    }
                }
                // autoPlayTrack takes priority over autoPlayFirst; either request is used once and
                // then cleared. Example: AutoPlayTrack 2 plays row 2 and also clears
                // autoPlayFirst.
                if (Audio528259.this.autoPlayTrack >= 0) {
                    playTrack(Audio528259.this.autoPlayTrack);
                    Audio528259.this.autoPlayTrack = -1;
                    Audio528259.this.autoPlayFirst = false;
                } else if (Audio528259.this.autoPlayFirst) {
                    playTrack(0);
                    Audio528259.this.autoPlayFirst = false;
                }
            }
            // The indicators show the stored preferences, which getShuffleMode and getRepeatMode
            // read before any service value.
            Audio528259.this.updateShuffleIndicator(Audio528259.this.getShuffleMode());
            Audio528259.this.updateRepeatIndicator(Audio528259.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio528259.this.serviceBound = false;
        }
    };

    /**
     * On connect it prepares the cache files and starts a CacheSyncTask. Since onStart binds the
     * cache service on every start, the sync runs again after each return to the screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            Audio528259.this.audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            Audio528259.this.cacheServiceBound = true;
            // The cache state the sync task reads comes from these two files, so both are set up
            // before the task is created and started below.
            Audio528259.this.audioCacheService.switchToFile("audio_cache.dat");
            Audio528259.this.audioCacheService.loadAndMerge("Audio528259_cache.dat");
            // A fresh task is needed because an AsyncTask runs only once; the earlier one was
            // cancelled in onStop.
            Audio528259.this.cacheSyncTask = new CacheSyncTask();
            Audio528259.this.cacheSyncTask.host = Audio528259.this;
            Audio528259.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio528259.this.cacheServiceBound = false;
            Audio528259.this.cacheObserver = null;
        }
    };

    /**
     * Handles playback broadcasts from the audio service, but only while the service holds this
     * screen's playlist; broadcasts about another list are ignored so the controls keep their idle
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState;
                if ("com.cyvolor.ajah43.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name, so
                    // the service must send one with every STATE_CHANGED broadcast.
                    playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.cyvolor.ajah43.extra.STATE"));
                    intent.getIntExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        // Preparing: the title shows the new text, the pause button shows,
                        // blinking stops and the position goes back to 0:00 before the new track
                        // starts.
                        case Preparing:
                            if (Audio528259.this.audioService != null) {
                                Audio528259.this.setTrackTitle(Audio528259.this.audioService.getNowPlayingText());
                            }
                            Audio528259.this.updatePlayPauseButtons(true);
                            Audio528259.this.stopBlinking();
                            if (Audio528259.this.seekBar != null) {
                                Audio528259.this.seekBar.setProgress(0);
                            }
                            Audio528259.this.setCurrentTime("0:00");
                            break;
                        // Paused: the play button returns and the time label starts to blink.
                        case Paused:
                            Audio528259.this.updatePlayPauseButtons(false);
                            if (Audio528259.this.blinkController != null) {
                                Audio528259.this.blinkController.start();
                            }
                            break;
                        case Playing:
                            Audio528259.this.refreshPlaybackUi();
                            Audio528259.this.updatePlayPauseButtons(true);
                            Audio528259.this.stopBlinking();
                            break;
                        case Stopped:
                            // The seek bar may be null here, for example after onStop cleared it,
                            // so it is looked up again before it is reset.
                            if (Audio528259.this.seekBar == null) {
                                Audio528259.this.seekBar = Audio528259.this.findViewById(R.id.seekbar);
                            }
                            if (Audio528259.this.seekBar != null) {
                                Audio528259.this.seekBar.setProgress(0);
                            }
                            Audio528259.this.setCurrentTime("0:00");
                            Audio528259.this.updatePlayPauseButtons(false);
                            Audio528259.this.stopBlinking();
                            // The title is blanked only when it shows something other than the
                            // no_track text, so an idle no_track line stays.
                            if (Audio528259.this.statusText != null && !Audio528259.this.statusText.equals(Audio528259.this.getString(R.string.no_track))) {
                                Audio528259.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, since each row's look can depend on the
                    // playback state.
                    RecyclerView.Adapter recyclerAdapter = Audio528259.this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else if ("com.cyvolor.ajah43.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is used both as seek bar progress and for the time label,
                    // as with getCurrentPosition in progressUpdater; without a seek bar the
                    // broadcast is ignored.
                    if (Audio528259.this.seekBar != null) {
                        int position = intent.getIntExtra("com.cyvolor.ajah43.extra.SEEK_POSITION", 0);
                        Audio528259.this.seekBar.setProgress(position);
                        Audio528259.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.cyvolor.ajah43.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped and the line shows
                    // anything but no_track, the new text is replaced with an empty one, matching
                    // the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = Audio528259.this.getString(R.string.no_track);
                    } else if (Audio528259.this.audioService != null
                            && Audio528259.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio528259.this.statusText != null
                            && !Audio528259.this.statusText.equals(Audio528259.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio528259.this.setTrackTitle(text);
                } else if ("com.cyvolor.ajah43.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs no handling here.
                    String errorMessage = intent.getStringExtra("com.cyvolor.ajah43.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio528259.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET".equals(action) && "com.cyvolor.ajah43.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes results from the playlist manager service. LOADED and EXPANDED adopt the manager's
     * current playlist with the current shuffle and repeat modes; NOT_LOADED starts an expansion
     * instead; of the errors only ERROR_EXPANDING has a visible effect, hiding the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            if ("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is swapped: true when the service is known and has no
                // playlist or holds the same list as the old one. False whenever the service is
                // not bound yet.
                boolean playlistsAreSame = Audio528259.this.audioService != null && (Audio528259.this.audioService.getPlaylist() == null || Audio528259.this.audioService.getPlaylist().isSamePlaylist(Audio528259.this.playlist));
                // The modes are read before the swap and copied onto the new instance, so the new
                // list keeps the user's current choices.
                Playlist.RepeatMode repeatMode = Audio528259.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528259.this.getShuffleMode();
                Playlist playlist = Audio528259_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio528259.this.playlist = playlist;
                    Audio528259.this.playlist.repeatMode = repeatMode;
                    Audio528259.this.playlist.shuffleMode = shuffleMode;
                    Audio528259.this.syncPlaylistToService(Audio528259.this.playlist);
                    Audio528259.this.refreshPlaylistAdapter();
                    Audio528259.this.updateShuffleIndicator(Audio528259.this.getShuffleMode());
                    Audio528259.this.updateRepeatIndicator(Audio528259.this.getRepeatMode());
                    // Only the LOADED branch saves the list again; expandPlaylist asks the manager
                    // to save after expanding through its SAVE_AFTER_EXPANDING extra.
                    Audio528259.this.savePlaylist();
                    if (playlistsAreSame) {
                        Audio528259.this.audioService.setPlaylist(Audio528259.this.playlist);
                        Audio528259.this.audioService.startPosition = 0;
                    }
                    Audio528259.this.refreshPlaybackUi();
                    if (Audio528259.this.audioService != null) {
                        if (isPlayingThisPlaylist() && (Audio528259.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (Audio528259.this.blinkController != null) {
                                Audio528259.this.blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded it is built by expansion instead, which also
                // shows the refresh progress until EXPANDED or an expansion error arrives.
                Audio528259.this.expandPlaylist();
            } else if ("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsAreSame = Audio528259.this.audioService != null && (Audio528259.this.audioService.getPlaylist() == null || Audio528259.this.audioService.getPlaylist().isSamePlaylist(Audio528259.this.playlist));
                Playlist.RepeatMode repeatMode = Audio528259.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528259.this.getShuffleMode();
                Playlist playlist = Audio528259_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio528259.this.playlist = playlist;
                    Audio528259.this.playlist.repeatMode = repeatMode;
                    Audio528259.this.playlist.shuffleMode = shuffleMode;
                    Audio528259.this.syncPlaylistToService(Audio528259.this.playlist);
                    Audio528259.this.refreshPlaylistAdapter();
                    Audio528259.this.updateShuffleIndicator(Audio528259.this.getShuffleMode());
                    Audio528259.this.updateRepeatIndicator(Audio528259.this.getRepeatMode());
                    if (playlistsAreSame) {
                        Audio528259.this.audioService.setPlaylist(Audio528259.this.playlist);
                        Audio528259.this.audioService.startPosition = 0;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                Audio528259.this.hideRefreshProgress();
            } else {
                // PLAYLIST_SAVED needs no action, and unknown actions fall through to the same
                // returns.
                if (!"com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.ERROR".equals(action)) {
                        statusString = intent.getStringExtra("com.cyvolor.ajah43.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            // valueOf throws for a status name that PlaylistStatus does not
                            // define.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    Audio528259.this.hideRefreshProgress();
                                    return;
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays, copying the position to the seek bar and the
     * time label and reposting itself through the seek bar. It stops rescheduling once the service
     * is not playing, or when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio528259.this.audioService != null) {
                if (Audio528259.this.seekBar != null) {
                    int currentPosition = Audio528259.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the -1 still goes to the bar, which
                    // clamps progress to its range, and the label shows 0:00.
                    if (currentPosition != -1) {
                        Audio528259.this.seekBar.setProgress(currentPosition);
                        Audio528259.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        Audio528259.this.seekBar.setProgress(currentPosition);
                        Audio528259.this.setCurrentTime("0:00");
                    }
                    if (Audio528259.this.audioService.isPlaying()) {
                        Audio528259.this.seekBar.postDelayed(Audio528259.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then the album, artist and year that are present
     * inside brackets, separated by commas, then the URI for a remote item. Example: title Song,
     * album Live, no artist, year present gives Song (Live, year). Without a title only the URI is
     * used, and with neither the text is empty; either way it is formatted into listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            text = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                text = text + " (";
                if (!hasAlbum) {
                    if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                } else if (hasArtist) {
                    text = text + album + ", " + artist;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                text = text + ")";
            }
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once storage write permission is held. requestCode picks the
     * kind: 1 ringtone, 2 notification, 3 alarm, mapped to the RingtoneManager types. row
     * carries the playlist position chosen in the context menu, not a sound type. While a
     * permission prompt is open, both values stay in the pending fields so
     * onRequestPermissionsResult can finish the job; they are reset to -1 once it is done or
     * refused.
     */
    private void setRingtoneWithPermission(int requestCode, int row) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestRow = row;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system reports that the user refused this
            // permission before; OK then asks again, and cancel drops the pending job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog routes both buttons to this one listener.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio528259.this.pendingRequestCode = -1;
                                Audio528259.this.pendingRequestRow = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending field is passed, not requestCode, and holds the same
                                // value here, so the result returns with 1, 2 or 3 and
                                // onRequestPermissionsResult can map it.
                                ActivityCompat.requestPermissions(Audio528259.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio528259.this.pendingRequestCode);
                                return;
                            default:
                                Audio528259.this.pendingRequestCode = -1;
                                Audio528259.this.pendingRequestRow = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio528259.this.pendingRequestCode = -1;
                        Audio528259.this.pendingRequestRow = -1;
                    }
                });
                // The pending values stay set while the dialog is open; its listeners or the
                // permission result clear them.
                return;
            } else {
                // The job finishes in onRequestPermissionsResult, which reads the row from
                // pendingRequestRow.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // The permission is already held, so the sound is set now; a code other than 1 to 3 does
        // nothing, and the pending values are cleared after.
        switch (requestCode) {
            case 1:
                setSystemSound(row, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(row, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(row, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestRow = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, sending maxAgeMillis with
     * it. The result comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyvolor.ajah43.Audio528259.PlaylistManager.action.LOAD", null, this, Audio528259_PlaylistManager.class);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528259_playlist.json");
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives fetched details, or the empty result or null when none are available. It clears the
     * fetch fields at once, then on the main thread removes the progress dialog, fills the track
     * fields and shows dialog 2. Artist, album and year are blanked here, so those sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioLoadResult metadata) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio528259.this.removeDialog(3);
                    String status;
                    // AudioLoadResult.empty() is compared by identity, so only that instance, or
                    // null, counts as having no details.
                    if (metadata == null || metadata == AudioLoadResult.empty()) {
                        Audio528259.this.trackTitle = audioItem.title;
                        status = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String title;
                        // Example: item title Radio and song title Tune give Radio, two line
                        // breaks, then Tune; an empty song title leaves just Radio.
                        if (metadata.getSongTitle().length() > 0) {
                            title = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        Audio528259.this.trackTitle = title;
                        // The status lines are online or offline from streamStatus, then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Audio528259.this.trackShoutcast = status;
                    Audio528259.this.trackArtist = "";
                    Audio528259.this.trackAlbum = "";
                    Audio528259.this.trackYear = "";
                    Audio528259.this.trackDescription = audioItem.description;
                    Audio528259.this.trackInfoScrollY = 0;
                    Audio528259.this.showingTrackInfo = true;
                    Audio528259.this.showDialog(2);
                    Audio528259.this.isNewLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to activeColor; SEQUENTIAL and
     * any other mode reset the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to this screen's list, then to the service's list, updates the icon, stores
     * the mode under PLAYLIST_MODE and toasts when a message is given. Turning shuffle on
     * reshuffles the local list, but the service list only when its order differs from it, so a
     * shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderDiffers = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (orderDiffers) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes at once; getShuffleMode reads this key back on every call, so the
                // stored value is what the menus and indicators show.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service through setRepeatMode and into the local list's field, then to
     * preferences under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Shows pause in place of play only when playing is true and the service holds this screen's
     * list. Example: another screen's list is playing, so playing is true but play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forThisPlaylist = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (forThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (forThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null; true for any URI other than lastBadUrl.
     */
    private boolean isNewLastBadUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult then resumes the pending job; cancel or back
     * drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int row) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestRow = row;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio528259.this.pendingRequestCode = -1;
                        Audio528259.this.pendingRequestRow = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvolor.ajah43"));
                        Audio528259.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio528259.this.pendingRequestCode = -1;
                        Audio528259.this.pendingRequestRow = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio528259.this.pendingRequestCode = -1;
                Audio528259.this.pendingRequestRow = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void syncPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service already holds this very instance nothing needs matching; only
                // the playback state is copied below.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A service playlist that is neither this very one nor the same playlist
                    // belongs to another screen, so this returns without handing anything over and
                    // that playback is left alone.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it points to the item
                    // the service is playing. Otherwise the item is searched in the new list with
                    // indexOf, then by URI. Example: a track was inserted before the playing one,
                    // so it is found one row later and that row becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the list; savePreferences stores it under
                // playerState.
                playlist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which hands it this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused so quick messages replace each other instead of queuing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means no colour was supplied, and the active colour then comes
     * from the toolbar theme's primary colour; it is left unchanged when there is no toolbar
     * theme. The inactive colour is derived from the toolbar theme and the active colour, and
     * equals the active colour when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        ImageView imageView;
        if (color == -1) {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, themeResId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.themedContext(this, themeResId), this.activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView previousView = findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService to set the track at position as the sound of the given
     * RingtoneManager type. It refuses when external storage is not mounted, for
     * live streams, and for ringtones on devices without telephony; each refusal shows a long
     * toast.
     */
    private void setSystemSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timestamp) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timestamp);
        }
    }

    /**
     * Selects the index in the local list and, when the adapter has an item there and the service
     * is known, hands the list to the service and starts its play action with TRACK_INDEX. If the
     * connection is not up yet it binds with the same intent, and onServiceConnected refreshes the
     * controls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is selected even when nothing is played, for example while the service is
            // still unbound.
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String timestamp) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timestamp);
        }
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are valid; any other type
     * throws.
     */
    private String getSoundTypeName(int type) {
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    /**
     * statusText is updated even when the view cannot be found, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds a playlist with the fixed id, sync mode, current modes and owner, sets it as the
     * manager's current list, then asks the manager to expand it from the four resource arrays and
     * save the result. Unlike onCreate it does not call fromResources; the arrays travel in the
     * intent. The refresh progress shows until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvolor.ajah43.Audio528259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528259_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id as the list built in onCreate.
        playlistExpander.id = "Audio528259/playlist_968321_647135_528259";
        playlistExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio528259_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528259_track_files);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528259_track_titles);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528259_track_descriptions);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528259_track_types);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528259_playlist.json");
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, then scrolls to
     * the row saved in listIndex. When the service is bound it then runs a pending autoplay
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528259));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            int lastListIndex = 0;
            // These preferences are the activity's own file, written by savePreferences, not the
            // shared file from getPrefs.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                lastListIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastListIndex);
                }
            }
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // When this list is already playing or paused the request is still consumed without
            // playing.
            if (!(this.playlist == null || this.audioService == null)) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // By Java precedence this reads isStopped() || (isPaused() && !samePlaylist):
                    // autoplay starts when the service is stopped, or when it is paused on another
                    // playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat modes; scroll position and playback state go to the
     * per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyvolor.ajah43.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The list and service fallbacks apply only when no
     * preferences object is returned, and a stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: PLAYLIST_MODE is read with SEQUENTIAL as default, and the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, and with a playlist its playback state name and current
     * index, in the activity's private preferences. Called from onPause and before a refresh;
     * without a layout manager nothing is stored.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates depend on this check. It only means the service holds the same playlist,
     * whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M writing system settings needs no separate grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the progress display when the item exists;
     * otherwise only records the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    /**
     * Also called from onStop, so the pending flag never survives to the next start.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Brings the controls in line with the service. With no service, or with another list in it,
     * everything goes to the idle state with the no_track title. Otherwise the seek bar gets
     * duration and position, an empty title is filled, polling starts while playing, and the seek
     * listener is attached.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // A real title already showing is kept; only a missing view, null text or the
                // no_track text is replaced.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getCurrentPosition();
                String timestamp;
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    timestamp = TimeFormatter.format(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timestamp = "0:00";
                }
                setCurrentTime(timestamp);
                currentPosition = this.audioService.getDuration();
                if (currentPosition != -1) {
                    timestamp = TimeFormatter.format(currentPosition);
                } else {
                    timestamp = "0:00";
                }
                setTotalTime(timestamp);
                // Starts the once-a-second progressUpdater, which keeps itself going while
                // playback lasts.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code arrives with fromUser false. The
                    // time label follows the drag even when another list is playing.
                    if (fromUser && Audio528259.this.audioService != null) {
                        if (Audio528259.this.isPlayingThisPlaylist()) {
                            Audio528259.this.audioService.seekTo(progress);
                        }
                        Audio528259.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play or pause follows isPlaying, again only for this list.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The list is set as the manager's current one before SAVE starts, since the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyvolor.ajah43.Audio528259.PlaylistManager.action.SAVE", null, this, Audio528259_PlaylistManager.class);
        intent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528259_playlist.json");
        Audio528259_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; the label is left visible when
     * blinking stops.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the long-press menu for a row. Each item's group id picks the action and its item id
     * carries the row index, which onContextItemSelected reads back. Nothing is added for an
     * invalid index.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info, group 6, is offered only when the row has an item; its title becomes
                // the menu header.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 sets a ringtone and also needs telephony; groups 2, 3 and 4 are notification
            // sound, alarm sound and share.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528259_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored; only canWriteSettings decides. When access is now allowed the
     * pending job continues with the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestRow == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestRow);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestRow = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the playback controls by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            String toastText;
            Playlist.ShuffleMode newShuffleMode;
            Playlist.RepeatMode newRepeatMode;
            // Play hands this screen's list to the service and starts at the list's current index,
            // or 0 without a list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With this list in the service, previous and next are sent to the service;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF, with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, toastText);
            } else if (id == R.id.indicator_repeat) {
                newRepeatMode = getRepeatMode();
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, toastText);
            }
        }
    }

    /**
     * Inflates the options menu and trims it: share stays only when shareMenuVisible holds, and
     * refresh only when refreshNeeded does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem = null;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its share icon.
        if (this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; refreshItem is null otherwise, and
        // the refresh progress helpers check for that.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Wires the controls, restores saved state, and gets a playlist in one of three ways: while
     * the manager is already loading it waits for its broadcast; an expandable list is loaded from
     * the saved file; otherwise the list is built from the resource arrays at once. Binding to the
     * services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528259_activity_title);
        // The music controls live in a ViewStub, inflated here so the buttons below can be found.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list view is required; the next lines dereference it without a null check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource is looked up once; share texts fall back to the app name.
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppUtil.getAppNameId(this);
        }
        boolean trackInfoActive;
        if (savedState != null) {
            trackInfoActive = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadUrl = savedState.getString("LastBad7Html");
            this.trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            // A fetch in progress before recreation counts as track info being active.
            if (this.trackInfoItem != null) {
                trackInfoActive = true;
            }
            this.trackTitle = savedState.getString("TrackInfoTitle");
            this.trackAlbum = savedState.getString("TrackInfoAlbum");
            this.trackArtist = savedState.getString("TrackInfoArtist");
            this.trackYear = savedState.getString("TrackInfoYear");
            this.trackShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent startingIntent = getIntent();
        // Autoplay is taken only on a fresh start, so recreating the screen after a rotation does
        // not start playback again.
        if (startingIntent != null && savedState == null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While loading, a fresh start only works out whether the list is expandable; a restored
        // one already has those flags from the saved state. An expansion already running shows the
        // progress.
        if (Audio528259_PlaylistManager.isLoading(this)) {
            if (savedState == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio528259_track_types, R.array.Audio528259_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Audio528259_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            long maxAgeMillis;
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528259_track_types, R.array.Audio528259_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is one day. It drops to 0 when the track info dialog
                // was showing, or details were being fetched, before the restart.
                maxAgeMillis = (!this.showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio528259/playlist_968321_647135_528259";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio528259_track_files, R.array.Audio528259_track_titles, R.array.Audio528259_track_descriptions, R.array.Audio528259_track_types);
                playlistExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        // On this screen the volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, built once around trackInfoView and filled in
     * onPrepareDialog each time it shows; dialog 3 is the spinner shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoDialogBuilder.setView(this.trackInfoView);
                trackInfoDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio528259.this.showingTrackInfo = false;
                    }
                });
                trackInfoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio528259.this.showingTrackInfo = false;
                    }
                });
                return trackInfoDialogBuilder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        // Cancelling stops the fetch and removes the dialog so it is built fresh
                        // next time; with no task running nothing happens.
                        if (Audio528259.this.infoTask != null) {
                            Audio528259.this.infoTask.cancel(true);
                            Audio528259.this.infoTask = null;
                            Audio528259.this.trackInfoItem = null;
                            Audio528259.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and stops blinking before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // The blink ticker would otherwise keep running and hold this activity.
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        this.trackInfoItem = null;
        // Only the field is cleared; the binding itself is undone in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that are not processed here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        Intent intent;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistAdapter can restore it once
                // the expanded list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they go to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                processed = false;
                break;
            case R.id.share:
                String listeningText = "";
                // Prefers the service's current title and shareable URI. Without a loaded track it
                // falls back to the list's current item, and an empty result uses the app name.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        listeningText = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    boolean hasTitle = false;
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        listeningText = getString(R.string.listening_to, title);
                        hasTitle = true;
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (hasTitle) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + audioItem.uri;
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtil.getAppName(this, this.appLabelRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            // The shuffle items apply the mode but still report unprocessed, so the superclass
            // also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            default:
                processed = false;
                break;
        }
        return !processed ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the info view, hiding each
     * section whose text is empty; for dialog 3 it starts the fetch that matches the track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    title = this.trackTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView contentText = this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year and stream status follow the same pattern: heading, divider
                // and text are shown together with non-empty text, or all hidden.
                boolean isArtistVisible = this.trackArtist != null && this.trackArtist.length() > 0;
                if (isArtistVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(this.trackArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                contentText = this.trackInfoView.findViewById(R.id.album_text);
                boolean isAlbumVisible = this.trackAlbum != null && this.trackAlbum.length() > 0;
                if (isAlbumVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(this.trackAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                contentText = this.trackInfoView.findViewById(R.id.year_text);
                boolean isYearVisible = this.trackYear != null && this.trackYear.length() > 0;
                if (isYearVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(this.trackYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                boolean isShoutcastVisible = this.trackShoutcast != null && this.trackShoutcast.length() > 0;
                if (isShoutcastVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(this.trackShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                contentText = this.trackInfoView.findViewById(R.id.description_text);
                boolean isDescriptionVisible = this.trackDescription != null && this.trackDescription.length() > 0;
                if (isDescriptionVisible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(this.trackDescription);
                        contentText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; it happens only when a
                        // description is shown.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio528259.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (contentText != null) {
                    contentText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses how to fetch track details. A live stream is queried unless its URI equals
            // lastBadUrl, in which case the basic info is shown at once. A bundled asset is read
            // through an asset descriptor. Anything else is read as a file.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewLastBadUrl(audioItem.uri)) {
                        // The task is kept in infoTask so the progress dialog's cancel can stop
                        // it.
                        StreamInfoTask shoutcastInfoTask = new StreamInfoTask(new Audio528259StreamInfoCallback(this, audioItem));
                        this.infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(audioItem.uri);
                        return;
                    }
                    // A URI equal to lastBadUrl is not queried again; the item's own info is shown
                    // through showTrackInfo with the empty result.
                    showTrackInfo(audioItem, AudioLoadResult.empty());
                    return;
                }
                InfoCallback infoListener = new Audio528259TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // After a rotation the list may not be loaded again yet; its manager
                        // still holds it.
                        Playlist trackPlaylist = this.playlist != null ? this.playlist : Audio528259_PlaylistManager.getCurrentPlaylist();
                        String folder = trackPlaylist != null ? trackPlaylist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            // Example: folder music and uri song.mp3 open the asset
                            // music/song.mp3; an empty or null folder leaves the uri as it is.
                            uri = folder + "/" + uri;
                        }
                        assetInfoTask.execute(getAssets().openFd(uri));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio528259.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                this.infoTask = fileInfoTask;
                fileInfoTask.execute(audioItem.uri);
                return;
            }
            // With nothing to fetch, the progress dialog is removed and a toast tells so; the
            // removal is posted, so it runs after this preparation returns.
            if (this.handler != null) {
                this.handler.post(new Audio528259TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; the repeat item defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to the RingtoneManager types, as in setRingtoneWithPermission,
        // and the track position comes from pendingRequestRow. An empty grantResults, as for an
        // interrupted request, counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingRequestRow, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingRequestRow, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingRequestRow, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the outcome, including for request codes handled
        // by the superclass.
        this.pendingRequestCode = -1;
        this.pendingRequestRow = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed. After EXPANDED it is expanded again; after SAVED
        // it is reloaded with a maximum age of one day.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio528259_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, the refresh flags and the title line so onCreate can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the info dialog shows; otherwise onCreate reads
        // 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, guarded by the bind flags, binds the cache service, registers
     * the three local receivers and refreshes the controls. onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // This intent is only used for binding; bindService with BIND_AUTO_CREATE creates the
            // service if needed without delivering the intent to onStartCommand.
            Intent intent = new Intent("com.cyvolor.ajah43.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it each time, and each connect starts a new sync.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.cyvolor.ajah43.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvolor.ajah43.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvolor.ajah43.Audio528259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // When the service is not connected yet this shows the idle state, and onServiceConnected
        // refreshes the controls again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, stops the cache sync, unbinds
     * both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save runs through the manager service, so it goes on after the screen stops.
        if (this.playlistExpandable && !Audio528259_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding only once a bind was requested, since unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Unbound without a check, since onStart binds the cache service on every start.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are looked up again after the next start, since the cached ones may be stale.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A darkMutedColor of -1 leaves the controls background as it is; a mutedColor of -1 makes
     * applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int mutedColor) {
        if (darkMutedColor != -1) {
            this.toolbarColor = darkMutedColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Groups 1 to 3 set system sounds through the permission steps, 4 shares the row, 6 shows
     * track info; groups 11 to 19 act on downloads, playback or cache progress of the row's track.
     * The item id is the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // NO_ID is not a track position, so the superclass handles the item.
        if (itemId == View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // With settings access the storage permission step follows; otherwise the
                        // write settings screen is asked for first, and onActivityResult continues
                        // from there.
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    String listeningText;
                    intent = null;
                    if (this.playlist != null) {
                        // The share text is built from the row's item rather than the one playing.
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppUtil.getAppName(this, this.appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // showDialog(3) makes onPrepareDialog start the fetch for trackInfoItem.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                }
                if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                    // The play intent is wrapped in a PendingIntent with a fresh request code, so
                    // it does not replace an earlier one that matches it, and handed to the cache
                    // service with the download as its autoplay intent.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    intent = new Intent("com.cyvolor.ajah43.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_MANAGER_PREFIX", Audio528259_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.cyvolor.ajah43.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio528259_PlaylistManager.createLoadIntent(this, "Audio528259_playlist.json");
                    // It carries a second PendingIntent, again with a fresh request code, that
                    // starts the playlist manager's load of this screen's saved playlist file.
                    intent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // Without a bound cache service the same download goes through an intent
                        // with the AUTOPLAY extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the row is the current track of this list in the
                // service; otherwise the item falls through and is still reported handled.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Restart: the current track of this list seeks to 0 and its stored progress is
                // reset; any other row only has its stored progress reset in the cache. The list
                // is redrawn either way.
                if (this.audioService != null && this.playlist != null) {
                    boolean handledUI = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        handledUI = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        handledUI = true;
                    }
                    if (handledUI) {
                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    // The cached file is deleted by a direct call when the cache service is bound,
                    // otherwise through a DELETE intent.
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.cyvolor.ajah43.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose conditions fail also end here, so the item still counts as handled.
        return true;
    }
}
