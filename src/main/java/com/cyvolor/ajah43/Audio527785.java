/*
 * Shows one audio playlist with transport controls, drives playback through a bound AudioService,
 * and offers per-track actions: caching, sharing, track info, and setting a track as ringtone,
 * notification or alarm sound. The list either comes straight from four resource arrays in
 * onCreate or is loaded, expanded and saved by Audio527785_PlaylistManager, whose results return
 * as local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers three local receivers; onStop saves the list, cancels the cache sync, unbinds and
 * unregisters. The playlist field is shared with the service, which may adopt it or hand back its
 * own instance on connect and on each reload. Ringtone requests pass through a write-settings
 * screen and a storage permission, carried across those steps by pendingRequestCode and
 * pendingTrackIndex.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity serves as click listener for the transport buttons and also as row click and row
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this instance into
 * the adapter for both roles.
 */
public class Audio527785 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {

    private static boolean enabledFlag = true;
    /* package */ volatile String lastBadUrl;
    /* package */ InfoTask trackInfoTask;
    private AudioCacheApi cacheObserver;
    /**
     * Holds the CacheSyncTask started each time the cache service connects, so onStop can cancel
     * it before unbinding. A new connection replaces the reference with a fresh task.
     */
    private CacheSyncTask syncTask;

    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingTrackItem;
    /* package */ int trackInfoScrollY;
    /* package */ boolean showingTrackInfo;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog reads it again to fill the
     * sections, and onSaveInstanceState reads it to capture the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    // codes for pending requests (i.e. from onActivityResult)
    private int pendingRequestCode = -1;
    /**
     * Holds the row index for the ringtone, notification or alarm request named by
     * pendingRequestCode. The two are set together and reset to -1 together once the request
     * completes, is declined, or its dialog is cancelled. onActivityResult only resumes the
     * request when both are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list the adapter shows. It may be null until the playlist manager answers, and every
     * PlaylistManagerReceiver broadcast carrying a list replaces it. After onServiceConnected it
     * can be the very instance the service holds.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that Playlist.isExpandable says must be
     * expanded through the manager. onCreate then loads through the manager instead of building
     * directly, onStop saves the list, and onRestart reloads or expands it. The value survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; without it the item is removed
     * and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner start requested before the options menu existed. onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found, and the flag is saved in the bundle so a
     * recreated activity still starts it.
     */
    private boolean progressPending;
    /**
     * The last text handed to setTrackTitle, kept even when no title view exists. refreshControls
     * and the receivers compare it with the no_track string to decide whether to overwrite or
     * blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and kept until onDestroy, including after a
     * disconnect. Almost every use checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set before bindService so onStart does not bind a second time while a bind is in flight. It
     * also tells onStop that unbindService is needed, and playTrack sets it when it binds on
     * demand.
     */
    private boolean bindRequested;

    /**
     * Found lazily through findViewById and set to null in onStop, so the next refreshControls
     * looks it up again. The same lazy lookup applies to the three text views and the two buttons.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast. Rapid mode changes replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver is non-null only while registered. onStart registers one only when its field
     * is null, and onStop unregisters it and clears the field, so receivers are not registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;
    /**
     * applyTheme replaces both tints. accentColor colours the transport buttons, time labels and
     * title, while inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * When true, the first track starts once both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistView clear it after making that attempt.
     */
    private boolean startPlaybackPending;

    // refresh action
    private MenuItem refreshMenuItem;

    /**
     * These flags gate both the context-menu entries and their handlers, so a disabled entry is
     * ignored even if its group id arrives. shareMenuEnabled separately decides whether the
     * options-menu share action is shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blink runnable on every tick; it decides whether the next tick shows or hides
     * the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so posted runnables such as the
     * track-info display run on that thread.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /* package */ int appLabelRes = -1;
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The track to play read from the launch intent extra "AutoPlayTrack", taken only on a fresh
     * start so recreation does not replay it. Whichever of onServiceConnected or
     * refreshPlaylistView gets to it first consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The one playlist file name shared by load, save and expand requests, and by the load intent
     * attached to cached playback.
     */
    private static final String Audio527785_PLAYLIST_FILENAME = "Audio527785_playlist.json";

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    static final int DIALOG_GETTING_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Context-menu group ids. onRowContextMenu adds each entry with its action as the group id and
     * the row index as the item id, so onContextItemSelected reads both back from the chosen item.
     */
    private static final int MENU_CACHE = 11;
    private static final int MENU_CACHE_BG = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_SKIPTO = 18;
    private static final int MENU_DELETE_CACHE = 19;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACKINFO = 6;
    /**
     * Request codes for requestPermissions and the action stored in pendingRequestCode.
     * onRequestPermissionsResult switches on them to pick the sound type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    // ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Sound types sent as the RINGTONE_TYPE extra to SetRingtoneService; getTypeLabel maps each to
     * its label for error toasts.
     */
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Playback binding. On connect it adopts or installs the playlist, then runs any pending
     * auto-play, so a track chosen before the bind finished still starts.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder's serviceRef. The result can be null, which the
            // later checks tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar, times and title reflect the
            // service before any playlist is exchanged.
            refreshControls();
            // A service paused on this list blinks the elapsed time, matching what the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                switch (audioService.getState()) {
                    case Paused:
                        if (blinkTimer != null)
                            blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list with the same identity, the
                // activity switches to that instance so both share one current index and order. If
                // the service has no list or an empty one, the activity's list is handed over
                // instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // startPosition is reset to 0 and auto resume turned off, the same pair
                        // set before play requests elsewhere in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play index wins over the plain start request, and both flags
                // are cleared afterwards so the play happens at most once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are redrawn from saved preferences once a service exists, because the
            // saved-mode fallbacks can read the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it points the service at the shared cache file, merges this
     * activity's own records into it, and starts a CacheSyncTask to reconcile them with the
     * playlist.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The order matters: the shared file is selected first, and then the records from the
            // Audio527785-specific file are merged into it.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio527785_cache.dat");
            syncTask = new CacheSyncTask();
            // The activity reference is set before execute because doInBackground reads the
            // playlist and both services through it.
            syncTask.activity = Audio527785.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound does not clear audioCacheService; code that checks only
            // audioCacheService may still call it.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick of the BlinkController runs this runnable, which flips the elapsed-time label
     * between visible and invisible. For example, three ticks starting with blinkVisible false
     * give invisible, visible, invisible. stopBlinking ends it and forces the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // toggles the elapsed time while paused
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so it stops on pause or stop, and refreshControls starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means no position is known. The seek bar clamps it to 0, and
                // the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Each run posts the next one, so one call to refreshControls starts a chain that
                // continues until playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Plays the tapped row; negative indexes such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onRowClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The header uses the track title, or the generic title when the row has no item. Track info
     * is offered only for real items, and the ringtone entry only on devices that report a phone
     * radio.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACKINFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row index and the group id the action. An id of -1 means the item
     * did not come from this menu, so it goes to super. Every matched group returns true, even
     * when its guard conditions prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        Intent intent;
        switch (item.getGroupId()) {
            case MENU_TRACKINFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        // The item is only remembered here; the fetch itself starts in
                        // onPrepareDialog when the progress dialog is prepared.
                        pendingTrackItem = playlistItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case MENU_RINGTONE:
                // On Android M and later, the system write-settings grant is obtained first;
                // requestRingtoneAction then deals with the storage permission. Notification and
                // alarm below follow the same two steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtoneAction(PERMISSION_RINGTONE, index);
                    else
                        requestWriteSettingsThen(PERMISSION_RINGTONE, index);
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtoneAction(PERMISSION_NOTIFICATION, index);
                    else
                        requestWriteSettingsThen(PERMISSION_NOTIFICATION, index);
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtoneAction(PERMISSION_ALARM, index);
                    else
                        requestWriteSettingsThen(PERMISSION_ALARM, index);
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            // The message is built from the row's metadata; the app name is the
                            // fallback text.
                            String message = formatNowPlaying(playlistItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtil.getAppName(this, appLabelRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be cached for playback; live streams
                    // have no finite file to download.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Two request codes come from IdGenerator.next(). With flags 0,
                        // PendingIntent.getService hands back an existing PendingIntent whose
                        // request code and intent match, keeping its old extras. Distinct codes
                        // keep this PLAY intent and the load intent below from being merged with
                        // earlier ones.
                        int playRequestCode = IdGenerator.next();
                        // currentPlaylist and title are read before the intents are built so the
                        // PLAY intent carries the list id, the manager prefix and an optional
                        // title.
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        // The PLAY intent sends TRACK_INDEX and a PLAYER_TYPE of 0; the extras are
                        // read by AudioService.
                        Intent playIntent = new Intent("com.cyvolor.ajah43.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio527785_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.cyvolor.ajah43.extra.TITLE", title);
                        // The manager's load intent for this playlist file is wrapped in a
                        // PendingIntent and attached to PLAY, so the holder of the play intent can
                        // also start that load.
                        Intent loadIntent = Audio527785_PlaylistManager.createLoadIntent(this,
                                Audio527785_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // Returning true marks the menu event as handled even though no download
                        // was started.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD start intent whose FROM_URI, AUTOPLAY and
                        // AUTOPLAY_INTENT extras carry the same data.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);
                        else {
                            intent = new Intent("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", true);
                            intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_CACHE_BG:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Background caching: the same two paths as MENU_CACHE, but AUTOPLAY is
                        // false and no play intent is attached.
                        if (audioCacheService != null)
                            audioCacheService.download(playlistItem.uri);
                        else {
                            intent = new Intent("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no start-intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null)
                        audioCacheService.cancelDownload(playlistItem.uri);
                }
                break;
            case MENU_PLAY:
            case MENU_PLAY_CACHED:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Pause applies only when this row is the service's current track on this same
                // list. It is sent as the service's own pause action through startService.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_SKIPTO:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the row now playing, the player seeks to 0 and the stored progress is
                    // reset. For any other row, only the stored progress in the cache service is
                    // reset. The list is redrawn only when one of the two resets happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // start intent carries the URI.
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(playlistItem.uri);
                        else {
                            intent = new Intent("com.cyvolor.ajah43.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" using only the fields present, then wraps the result in
     * the listening_to string. For example, title "Intro", artist "Band", album "Live" and no year
     * give "Intro (Band, Live)". A remote item gets a space and its URI appended. Without a title,
     * the URI alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    message = title + " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum)
                            message += ", " + album;
                        if (haveYear)
                            message += ", " + year;
                    } else if (haveAlbum) {
                        message += album;
                        if (haveYear)
                            message += ", " + year;
                    } else if (haveYear)
                        message += year;
                    message += ")";
                } else
                    message = title;
                // Remote items also expose their URI, so the shared text points at the source.
                if (item.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                message = item.uri;
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code PERMISSION_WRITE_SETTINGS, and onActivityResult
     * picks the request up from there. Cancel or dismissal clears both pending fields.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK and Cancel share one listener, so the button code in which selects the
                // branch; every code other than positive clears the request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyvolor.ajah43"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * There are three paths. With storage permission already granted, the sound is set at once and
     * the pending pair is cleared. With a rationale due, a dialog runs before the request.
     * Otherwise the permission is requested directly. Both request paths finish in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestRingtoneAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when OK is
                                // pressed, so it matches the action stored when the dialog opened.
                                ActivityCompat.requestPermissions(Audio527785.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setRingtone(trackIndex, TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(trackIndex, TYPE_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(trackIndex, TYPE_ALARM_SOUND);
                    break;
            }
            // Only the granted path clears the pair here; the other paths leave it set for the
            // permission result.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // asks the playlist manager service to load the saved playlist
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.example.app.Audio527785.PlaylistManager.action.LOAD", null, this,
                Audio527785_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", Audio527785_PLAYLIST_FILENAME);
        intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * A named private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which savePlaybackState uses for scroll and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.cyvolor.ajah43.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as the default. Enum.valueOf throws IllegalArgumentException
     * for a name matching no constant. The list, the service and then OFF are consulted only when
     * repeat is still null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the
     * same fallback chain.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before an expand starts. refreshPlaylistView reads listIndex back to restore the
     * scroll position.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            int firstVisibleItem = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose list has the same identity as this activity's list;
     * most control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no such runtime grant, so
     * they report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // check progressPending after creating the UI which contains the
    // progress spinner
    private void startRefreshSpinner() {
        // With the menu item present, the spinner shows at once. Otherwise progressPending asks
        // onCreateOptionsMenu to start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clears progressPending even when there is no menu item, so a deferred start does not
        // fire after the work has ended.
        progressPending = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service is missing or on another list,
     * everything resets to "0:00" and no_track, blinking stops and the method returns. Otherwise
     * it sets max to the duration, fills the times, starts progressUpdater while playing, attaches
     * the seek listener and sets the play/pause buttons.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            boolean hasTrack = audioService.isPrepared();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached yet, nothing has been shown, or no_track is shown, so a title set by a
                // broadcast is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String current = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    current = TimeFormatter.format(position);
                } else
                    seekBar.setProgress(0);
                setCurrentTime(current);
                int duration = audioService.getDuration();
                String total = "0:00";
                // A duration of -1 leaves the total label at "0:00".
                if (duration != -1)
                    total = TimeFormatter.format(duration);
                setTotalTime(total);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);
            // The listener is attached again on every refresh. It reacts only to user drags: it
            // seeks only when the service plays this list, but it updates the elapsed label either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE start request, so the manager
     * saves this instance to the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.app.Audio527785.PlaylistManager.action.SAVE", null, this,
                Audio527785_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", Audio527785_PLAYLIST_FILENAME);
        Audio527785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the index first, even when nothing can be played. It plays only when the adapter has an
     * item at that index and a service exists. The list is handed to the service, and a PLAY with
     * TRACK_INDEX is sent. Clearing titleView forces refreshControls to show the new now-playing
     * text. Without a binding, the same intent is used to bind, and onServiceConnected refreshes
     * later.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this list; otherwise the play button shows
        // and the pause button hides.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty file name; the service maps the name to a
     * path that is then checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // hands a reloaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The index carry-over works like this. Say the service's list is on row 3 but its current
        // item is no longer row 3; the item is then looked up in the new list, first as an item
        // and then by URI. If it is found at row 5, the new list moves to row 5. Either way the
        // service's playback state is copied, the new list is handed over and startPosition is
        // reset.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                // When the service already holds the activity's own list instance, no index
                // is carried over; only the playback state below is copied.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    // A reload of some other list leaves the service untouched.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        // Redraws both indicators from the saved modes, which are read from preferences, not from
        // the list.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL resets
     * the drawable and tints it inactive. Any other value does the same as SEQUENTIAL and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list and shuffles it when turning shuffle on. The service's
     * list takes the same mode, and it is shuffled as well only when it does not already share the
     * activity list's order, so a list just shuffled above is not reshuffled. The mode is then
     * persisted and the optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, with the accent or inactive tint applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's list; the icon and the stored
     * preference follow so the next read of the saved mode matches.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OK and Cancel share one click listener, which distinguishes them by button code; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Empty messages are ignored. The single toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means taking the text colour of the toolbar theme; when no toolbar theme
     * resolves, accentColor keeps its previous value. inactiveColor starts equal to the accent and
     * is replaced by the theme's secondary colour when a theme exists. The views are then tinted.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else
            accentColor = color;
        inactiveColor = accentColor;
        int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.themedContext(this, themeRes),
                    accentColor);

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // The checks run in this order: external storage mounted, a playlist present, a valid
        // index, not a live stream, and for ringtones a phone radio. Only when every check passes
        // does SetRingtoneService start with the item, the list's folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three TYPE_ values to labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int label;
        switch (ringtoneType) {
            case TYPE_ALARM_SOUND:
                label = R.string.alarm_sound;
                break;
            case TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION_SOUND:
                label = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(label);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is recorded even when no title view exists, so later comparisons see the intended
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Resets the seek bar and the elapsed label to zero after a stop.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the ticker only once the label is known, and forces it visible so it does not stay
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's list with the
     * saved modes, sync it into the service and redraw; LOADED also saves and refreshes controls.
     * NOT_LOADED starts an expand. An ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison is against the list
                // shown until now: a service with no list, or one on the old list, receives the
                // new one.
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist managerPlaylist = Audio527785_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The saved modes are reapplied because the list from the manager carries
                    // whatever modes it was stored with.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The freshly loaded list is saved straight back through the manager under the
                    // same file name.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // Restarts the elapsed-time blink when the service is paused on the reloaded
                    // list, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        switch (audioService.getState()) {
                            case Paused:
                                if (blinkTimer != null)
                                    blinkTimer.start();
                        }
                    }
                }
            } else if ("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist managerPlaylist = Audio527785_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.app.Audio527785.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String error = intent.getStringExtra("com.example.app.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // Enum.valueOf needs the exact constant name sent in the STATUS extra.
                    status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyvolor.ajah43.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's list, so another list's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.cyvolor.ajah43.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvolor.ajah43.extra.STATE");
                intent.getIntExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and resets the progress. Playing refreshes the
                // controls, which restarts progress polling. Paused shows play and blinks the
                // elapsed time. Stopped resets progress and blanks the title unless it shows
                // no_track. The list is then redrawn so row states follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // fetch title during PREPARING
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.cyvolor.ajah43.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Only updates when a seek bar is cached; onStop clears it until
                    // refreshControls finds it again.
                    int position = intent.getIntExtra("com.cyvolor.ajah43.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyvolor.ajah43.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title already
                // shows something other than no_track, the title is blanked instead, matching the
                // Stopped handling above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.cyvolor.ajah43.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyvolor.ajah43.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.cyvolor.ajah43.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title line.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * swap in the list. It scrolls to the saved listIndex, then handles pending playback. A track
     * is played only when the service is stopped, or paused on another list. For example, with
     * autoPlayTrackIndex 2 and the service paused on this same list, nothing plays, but the index
     * is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        AudioListAdapter playlistAdapter = (AudioListAdapter) playlistView.getAdapter();
        if (playlistAdapter == null) {
            playlistAdapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio527785);
            playlistView.setAdapter(playlistAdapter);
        } else
            playlistAdapter.setPlaylist(playlist);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            if (autoPlayTrackIndex >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            } else
                return;
            // Reached after either pending branch, so both requests are spent even when nothing
            // was played.
            startPlaybackPending = false;
        }
    }

    /**
     * Installs an empty placeholder playlist as the manager's current one. The manager is then
     * asked to fill it from the four resource arrays and save it. The id, owner class name and modes match the
     * non-expandable branch of onCreate.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.app.Audio527785.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio527785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio527785/playlist_968321_647135_527785";
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio527785_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527785_track_files);
        intent.putExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527785_track_titles);
        intent.putExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527785_track_descriptions);
        intent.putExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527785_track_types);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", Audio527785_PLAYLIST_FILENAME);
        intent.putExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request is sent; the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startRefreshSpinner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio527785_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id instead of taking one from
            // the stub.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // init playlist
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        if (appLabelRes == -1)
            appLabelRes = AppUtil.getAppNameId(this);
        boolean trackInfoPending = false;
        // Restores the track-info state and flags saved by onSaveInstanceState. A pending
        // track-info item marks info as pending, which later shortens the load's maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a rotation does not start the same track again.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // If the manager is not already working on this list, an expandable list is loaded through
        // it with a one-day maximum age (24 * 60 * 60 * 1000 = 86,400,000 ms), or 0 while track
        // info is showing or pending. A non-expandable list is built here from the four resource
        // arrays and shown at once.
        if (!Audio527785_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio527785_track_types,
                    R.array.Audio527785_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || trackInfoPending)
                    maxAgeMilliSecs = 0;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Uses the same id and owner class name as expandPlaylist, so the built list and
                // the service's list can match by identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id =
                        "Audio527785/playlist_968321_647135_527785";
                builder = builder.fromResources(this,
                        R.array.Audio527785_track_files,
                        R.array.Audio527785_track_titles,
                        R.array.Audio527785_track_descriptions,
                        R.array.Audio527785_track_types);
                builder.syncMode = Playlist.SyncMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // still loading
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio527785_track_types,
                        R.array.Audio527785_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio527785_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Passing -1 takes the colours from the toolbar theme; onToolbarSwatchReady may later call
        // applyTheme again with a real colour.
        applyTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cyvolor.ajah43.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvolor.ajah43.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvolor.ajah43.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvolor.ajah43.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvolor.ajah43.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyvolor.ajah43.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.app.Audio527785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.app.Audio527785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Redraws the controls from whatever service state is already known; the bind callbacks
        // refresh them again once connected.
        refreshControls();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio527785_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound unconditionally because onStart binds it unconditionally.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so its callback does not arrive after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The blink ticker would otherwise keep running and hold this activity.
        if (blinkTimer != null)
            blinkTimer.stop();
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio527785_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clears the running task and pending item, then posts the dialog work to uiHandler so it runs
     * on the activity's thread. The progress dialog is removed, the info fields are filled, and
     * DIALOG_TRACK_INFO is shown; onPrepareDialog reads those fields.
     */
    void showTrackInfo(AudioItem item, AudioLoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String metadata = "";
                    // The empty result is compared by reference, so only the instance from
                    // AudioLoadResult.empty() counts as empty.
                    if (result != null && result != AudioLoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // When the result has a song title, it goes under the title after two
                        // line separators.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        metadata =
                                getString(result.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners)
                                        + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners)
                                        + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners)
                                        + newLine +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    // Artist, album and year are cleared so no values from an earlier track show;
                    // the description comes from the playlist item.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBadUrl(item.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() { trackInfoTask = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void clearPendingTrackInfoItem() { pendingTrackItem = null; }

    /**
     * The progress dialog cancels the running fetch when dismissed. The info dialog inflates its
     * layout into trackInfoView, and OK or cancel clears showingTrackInfo so the dialog is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_INFO:
                ProgressDialog getInfoProgressDialog = new ProgressDialog(this);
                getInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                getInfoProgressDialog.setIndeterminate(true);
                getInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running; after showTrackInfo has
                        // cleared the task it does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return getInfoProgressDialog;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null)
                                artistHeadingView.setVisibility(View.VISIBLE);
                            if (artistLineView != null)
                                artistLineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null)
                                artistHeadingView.setVisibility(View.GONE);
                            if (artistLineView != null)
                                artistLineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null)
                                albumHeadingView.setVisibility(View.VISIBLE);
                            if (albumLineView != null)
                                albumLineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null)
                                albumHeadingView.setVisibility(View.GONE);
                            if (albumLineView != null)
                                albumLineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null)
                                yearHeadingView.setVisibility(View.VISIBLE);
                            if (yearLineView != null)
                                yearLineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null)
                                yearHeadingView.setVisibility(View.GONE);
                            if (yearLineView != null)
                                yearLineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        View shoutcastHeadingView = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null)
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            if (shoutcastLineView != null)
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null)
                                shoutcastHeadingView.setVisibility(View.GONE);
                            if (shoutcastLineView != null)
                                shoutcastLineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        View descriptionHeadingView = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null)
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            if (descriptionLineView != null)
                                descriptionLineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted because scrollTo before layout has no
                                // content height to scroll within.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        } else {
                            if (descriptionHeadingView != null)
                                descriptionHeadingView.setVisibility(View.GONE);
                            if (descriptionLineView != null)
                                descriptionLineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch starts here rather than in onContextItemSelected. A progress dialog
            // restored after recreation therefore starts a fresh fetch, because pendingTrackItem
            // comes back from the bundle. With nothing pending, the dialog is removed and a toast
            // tells so on the next main-loop turn instead of inside prepare.
            case DIALOG_GETTING_INFO:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // A live source whose URL equals lastBadUrl is not fetched again; empty info
                    // is shown instead.
                    if (item.type.isLiveStream()) {
                        if (isNewLastBadUrl(item.uri))
                            getStreamStatus(item);
                        else
                            showTrackInfo(item, AudioLoadResult.empty());
                    } else if (item.isAsset()) {
                        getAssetInfo(item);
                    } else {
                        getFileInfo(item);
                    }
                } else if (uiHandler != null)
                    uiHandler.post(new Audio527785TrackInfoErrorTask(this));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu
                        .findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = formatNowPlaying(playlist.getCurrentItem());
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtil.getAppName(this, appLabelRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a loaded list; without one, the item falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop is sent only with a service, yet is reported as handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // save playback state before expanding playlist
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving here covers every exit path, since onPause precedes both stopping and
        // destruction.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Null is never new. While lastBadUrl is null, every non-null URL counts as new.
     */
    private boolean isNewLastBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtoneAction(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, TYPE_RINGTONE);
            }
            break;
            case PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
            }
            break;
            case PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, TYPE_ALARM_SOUND);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending item and task before opening the asset, so a cancel of the progress
     * dialog can reach the task.
     */
    private void getAssetInfo(final AudioItem item) {
        pendingTrackItem = item;
        AssetInfoTask task = new AssetInfoTask(new Audio527785TrackInfoCallback(this, item));
        trackInfoTask = task;
        try {
            // The asset path is folder + "/" + uri when a folder is set; "sounds" and "a.mp3" give
            // "sounds/a.mp3". AssetManager.openFd throws an IOException for an asset stored
            // compressed.
            String filename = item.uri;
            // After a rotation the list may not be loaded again yet; its manager still holds it.
            Playlist trackPlaylist = playlist != null ? playlist : Audio527785_PlaylistManager.getCurrentPlaylist();
            String folder = trackPlaylist != null ? trackPlaylist.folder : null;
            if (folder != null && !"".equals(folder))
                filename = folder + "/" + filename;
            // The opened descriptor goes to the task. When opening throws, the state is cleared
            // and a fallback task is posted.
            task.execute(getAssets().openFd(filename));
        } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (uiHandler != null) {
                uiHandler.post(new Audio527785TrackInfoFallbackTask(this, item));
            }
        }
    }

    /**
     * The item URI is passed as the file location; the callback later delivers the result to
     * showTrackInfo.
     */
    private void getFileInfo(final AudioItem item) {
        pendingTrackItem = item;
        FileInfoTask fileTask = new FileInfoTask(new Audio527785TrackInfoCallback(this, item));
        trackInfoTask = fileTask;
        fileTask.execute(item.uri);
    }

    /**
     * Same as getFileInfo, using StreamInfoTask for live sources whose URL is not lastBadUrl.
     */
    private void getStreamStatus(final AudioItem item) {
        pendingTrackItem = item;
        StreamInfoTask streamTask = new StreamInfoTask(new Audio527785StreamInfoCallback(this, item));
        trackInfoTask = streamTask;
        streamTask.execute(item.uri);
    }

    /**
     * Reconciles cache records with the playlist on a background thread, reading the activity's
     * fields through activity. With a service, a tracked item's downloaded flag is checked against
     * the file on disk, queued downloads start, stale playing states become STOPPED, and the
     * playing item gets its live state. Without a service, only the downloaded flag is checked.
     * The loops stop early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio527785 activity;

        @Override
        protected Object doInBackground(Object[] param) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = AutoCacheSettings.isCacheEnabled();
                boolean canDownload = AutoCacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing item, so isSameTrack matches no row.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                // is cached
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded record whose file is missing, or whose storage is not
                                // ready, loses its downloaded flag. A downloaded record with its file
                                // present is left as is and does not count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is enabled
                                // and the item is a downloadable non-live track.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is marked STOPPED.
                                    if (!isCurrentPlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The track the service plays on this list is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused; a stopped service
                            // leaves it unchanged.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                // is cached
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio527785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }
        applyTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the music_controls stub and the recycler that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
