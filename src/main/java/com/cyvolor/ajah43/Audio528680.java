/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService, while a bound AudioCacheService keeps
 * track of which tracks are downloaded. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio528680_PlaylistManager service; that service answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist shared with the audio service. Playback
 * changes come back as AudioServiceReceiver broadcasts and through a once-a-second poll that moves
 * the seek bar and time text. Row context menus lead to track info dialogs filled by asynchronous
 * info tasks, to setting a ringtone behind storage and write-settings permission prompts, and to
 * sharing and download actions; shuffle and repeat choices are stored in shared preferences and
 * pushed to both the local and the service playlist.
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
 * The activity is its own click listener for the control buttons, and it is also the adapter's row
 * click and row context-menu listener. Taps on rows arrive in onRowClick, and long presses build
 * their menu in onRowContextMenu.
 */
public class Audio528680 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {
    /**
     * Ids for the managed dialogs created in onCreateDialog. Showing DIALOG_PROGRESS is what
     * starts a track info lookup, and DIALOG_TRACK_INFO then displays the result that
     * showTrackInfo prepared.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as permission request codes and as the choice of sound kind.
     * requestPermissionAndSet and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
     * notification sound and alarm sound.
     */
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND_PERMISSION = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so that an open track
     * info dialog, a lookup in progress, the title text and the refresh state survive recreation.
     */
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * This key holds the pending AudioItem as a parcelable and is written only when one exists.
     * Finding it on restore means a lookup was interrupted, which makes onCreate reload the
     * playlist with age 0.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The layout manager gives savePlaylistState the first fully visible row and lets
     * refreshPlaylistView scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private static boolean loggingEnabled = true;

    /**
     * Builds the event name from a fixed word: lowercasing "Audio" gives "audio", so the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * activeColor tints the transport controls and an enabled shuffle or repeat indicator.
     * inactiveColor, as set in applyThemeColors, holds the dimmed variant used for indicators that
     * are off.
     */
    private int toolbarColor;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors. onCreate
     * calls it with -1, and onToolbarSwatchReady calls it with the swatch text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Created when the activity object is built, so its posts run on the main thread.
     * showTrackInfo and the track info error and fallback paths use it to touch dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True while the track info dialog should be visible. The dialog buttons clear it, and a true
     * value at onCreate forces the playlist to be reloaded with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name. It is looked up once in onCreate while still -1 and is used for
     * the fallback share text.
     */
    int appLabelRes = -1;

    // Local broadcasts from the audio, ringtone and playlist services.
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTitleText. It is kept even when the title view is missing, so it can
     * be saved and compared against the no_track string.
     */
    private String statusText;
    /**
     * Texts for the track info dialog sections. onPrepareDialog hides any section whose text is
     * null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up. It is set before showDialog(DIALOG_PROGRESS) and cleared
     * once the result or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * Volatile, so a value stored from a background thread is seen by the main thread.
     * isNewLastBadUrl compares a stream uri with it to decide whether a new stream query is made.
     */
    volatile String lastBadUrl;
    /**
     * Set when the refresh animation is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu starts the animation then.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept. It is true only for a playlist that the
     * manager service loads or expands.
     */
    private boolean needRefresh;

    /**
     * Pending ringtone request, -1 when none. The code is one of the REQUEST_WRITE_* values. The
     * row field holds the playlist row position, not a RingtoneManager type.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionRow = -1;

    /**
     * True when the playlist goes through the manager service. onStop then saves it, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once both the service and
     * the playlist are present.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindingPending
     * is set when a bind to the player is requested, and it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingPending = false;

    /**
     * Each receiver is non-null only while registered. onStart registers one only when its field
     * is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;

    /**
     * Feature switches. They are checked both when the row context menu is built and when one of
     * its items is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * The refresh action item, kept only while needRefresh is true, so that the refresh animation
     * can expand and collapse it.
     */
    private MenuItem refreshItem;

    /**
     * Reconciles cache states with the playlist. It is started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi pendingAction;

    /**
     * The next visibility that the blink step applies to the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current time text and flips blinkVisible, so the time of a
     * paused track flashes. stopBlink ends the ticking and leaves the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
     * once, either on service connection or when the playlist view is refreshed, and is then reset
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player. onServiceConnected reconciles this screen's playlist with the
     * service's and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name    The concrete component name of the service that has
         *                been connected.
         * @param service The IBinder of the Service's communication channel.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to the service whose get() can yield null, which is why
            // the following steps check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are updated before the playlist is reconciled, so they show the
            // service's current state right after connecting.
            updatePlaybackUi();
            if (audioService != null) {
                // Reopening the screen while the service is paused on this playlist restarts the
                // blinking time, just as a Paused broadcast would.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // An empty service adopts this screen's playlist from the start, with auto resume
            // turned off and start position 0, so a later play begins at the list's current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // If the service already holds the same playlist, this screen switches to the
                    // service's instance, so both share one current index and playback state. The
                    // adapter is then pointed at that instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A track from the launching intent wins over autoPlayPending. Clearing both keeps
                // a later reconnect from starting playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators reflect the stored modes rather than the service's, since the stored
            // modes are what the menus and buttons change.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());

        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name    The concrete component name of the service that has
         *                been connected.
         * @param service The IBinder of the Service's communication channel.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // After connecting, the service switches to the shared cache file and merges in this
            // screen's own cache file. Only then is CacheSyncTask started, because the task reads
            // the service's cache items.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio528680_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio528680.this;
            cacheTask.execute();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any queued cache action is dropped because the service it was meant for is gone.
            pendingAction = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now held and a ringtone
        // request is stored, the request goes on to the storage permission step; otherwise the
        // stored request is dropped.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionRow != -1) {
                        requestPermissionAndSet(pendingPermissionCode,
                            pendingPermissionRow);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingPermissionRow = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528680_activity_title);
    }

    /**
     * Reachability is delegated to the shared parent checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        if (parentChecker.isReachable(this, "material"))
        {
            return true;
        }
        return false;
    }

    @Override
    public String [] getParentClassNamesArray()  {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called from the info task callbacks with the lookup result. The task and pending item are
     * cleared at once, so a cancel or recreation does not restart the lookup, and the dialog work
     * is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem trackItem, final AudioLoadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so both are
                    // not on screen together.
                    removeDialog(DIALOG_PROGRESS);
                    String title = "";
                    String info = "";

                    // empty() is compared by reference, so only the exact object it returns counts
                    // as no result. A stream title goes under the track title after one blank
                    // line. Title "Show" with stream title "Song" gives "Show", an empty line,
                    // then "Song".
                    if (result != null && result != AudioLoadResult.empty()) {
                        // Lines are joined with the platform line separator.
                        String br = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title =         trackItem.title + br;
                            title +=        br;
                            title +=        result.getSongTitle();
                        }
                        else {
                            title =         trackItem.title;
                        }

                        // A nonzero streamStatus reads as online. With 5 current and 3 unique
                        // listeners, a peak of 9, a maximum of 100 and bitrate 128, the text has
                        // five lines: status, current and unique listeners, peak, maximum, then
                        // bitrate, each formatted by its string resource.
                        info += getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;

                        info +=         getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        info +=         br;

                        info +=         getString(R.string.metadata_peak_listeners, result.peakListeners);
                        info +=         br;

                        info +=         getString(R.string.metadata_max_listeners, result.maxListeners);
                        info +=         br;

                        info +=         getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        title = trackItem.title;
                        info = "";
                    }

                    // Artist, album and year are emptied so those sections stay hidden. Only the
                    // title, the stream statistics and the item's description are shown from this
                    // path.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = info;
                    trackInfoDescription = trackItem.description;
                    // A fresh result starts the dialog at the top; a saved scroll is only reused
                    // after recreation.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the
                    // sections only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBadUrl(trackItem.uri);
                }
            });
        }
    }

    // The track info helpers Audio528680TrackInfoCallback and Audio528680TrackInfoFallbackTask
    // clear the task, reset the scroll and clear the pending item through these.
    void clearTrackInfoTask() { trackInfoTask = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void clearPendingTrackInfoItem() { pendingItem = null; }

    /**
     * position is a playlist row, and settingType is a RingtoneManager type. Checks run in order,
     * and each failure ends with a long toast: no mounted external storage, no playlist, an
     * invalid row or null item, a live stream, then a ringtone on a device without telephony. Only
     * when all of them pass is SetRingtoneService started with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(final int position, final int settingType) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount also fails this check.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            externalStorageAvailable = true;
        }

        if (!externalStorageAvailable) {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(settingType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        boolean validIndex = playlist.isValidIndex(position);

        if (validIndex) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't set live streams as ringtones
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeName(settingType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone type
        // needs a phone.
        if (!hasPhoneService() && settingType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service answers with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
        // listens for.
        Intent intent = new Intent(Audio528680.this, SetRingtoneService.class);
        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_TYPE", settingType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names for toast messages. Any other
     * value throws IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeName(int type) {
        int typeNameResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeNameResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(typeNameResId);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The Toast is made once with empty text, and later calls only replace its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528680_activity_title);

        // The controls layout is placed into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps its own id. If inflation returns nothing, the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up only if not already cached, since updatePlayPauseButtons
        // may have found them first.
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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because later code uses it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes are not expected to change the list's own size, so the list skips
        // relayout of itself when its contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppUtil.getAppNameId(this);
        }

        boolean refreshingTrackInfo = false;

        // Restore after recreation. A restored pendingItem means an info lookup was interrupted,
        // and setting refreshingTrackInfo then makes the playlist reload below with age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);

            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                refreshingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription= savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored title is pushed into the title view right away.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay extra is only read on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every creation, recreation included.
        autoPlayPending = false;

        // If the manager is not busy loading, a non-expandable playlist is built here from the
        // track resource arrays with the stored modes and shown at once. An expandable one is
        // requested from the manager, and its LOADED or NOT_LOADED broadcast finishes the job.
        if (!Audio528680_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528680_track_types, R.array.Audio528680_track_files);
            if (!playlistExpandable) {
                // The same id, modes and owner class are set in expandPlaylist, so a list built
                // here and one built by the manager carry the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio528680/playlist_968321_647135_528680";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio528680_track_files, R.array.Audio528680_track_titles, R.array.Audio528680_track_descriptions, R.array.Audio528680_track_types);
                resourceExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
            else {
                needRefresh = true;
                // A saved playlist up to one day old is accepted; the age drops to 0 while the
                // info dialog is open or a lookup is pending.
                long age = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || refreshingTrackInfo) {
                    age = 0; // Always reload entire playlist
                }

                loadPlaylist(age);
            }
        }
        else {
            // The manager is still loading, so its broadcast will deliver the playlist. On a fresh
            // start expandability is computed here, and an expand already running shows the
            // refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528680_track_types, R.array.Audio528680_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio528680_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        // getDefaultDisplay may return null, so the rotation is recorded only when a display
        // exists.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A delayed ad load from the base class fills the same ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 means the active color comes from the toolbar theme's text color; with no
     * toolbar theme the active color is left as it was. Any other value, such as a swatch text
     * color, is used as is. Play, pause, previous, next and the time and title texts then take the
     * active color, while shuffle and repeat start with the inactive one.
     */
    private void applyThemeColors(final int color) {

        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
                activeColor = toolbarTextColor;
            }
        }
        else {
            activeColor = color;
        }
        // The field inactiveColor first copies the active color. It then becomes the inactive
        // variant when a toolbar theme exists.
        this.inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView iv;

        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the dimmed color here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when their mode is on.
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch color of -1 leaves the controls background alone. The text color is still
        // passed on, and a -1 there again means the toolbar theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player only when it is neither bound nor already binding, binds the cache service
     * each time, registers the three local receivers if they are not yet registered, and then
     * updates the controls from whatever service state exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent(Audio528680.this, AudioService.class);
            intent.setAction("com.cyvolor.ajah43.audio.action.START");
            // The player type extra is 0 here, whatever playerType was read above.
            intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it each time to match.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service about state, title text, position, track
            // changes and errors; they reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cyvolor.ajah43.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvolor.ajah43.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvolor.ajah43.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager service. PlaylistManagerReceiver turns them into a
            // new playlist or into stopping the refresh animation.
            IntentFilter filter = new IntentFilter("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.ajah43.Audio528680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * On coming back, an expandable playlist is refreshed from the manager: EXPANDED status runs a
     * new expand, and SAVED status loads the saved file if it is at most one day old. The ad is
     * refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio528680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // The same one-day limit as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * If the refresh item already exists, it is passed to MenuItemCompat.expandActionView now and
     * progressPending is cleared. Otherwise progressPending defers the call to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
            return;
        }

        progressPending = true;
    }

    /**
     * Mode preferences live in a file named for the audio activity, apart from the per-activity
     * preferences from getPreferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyvolor.ajah43.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Reads the stored name with OFF as the default and converts it with valueOf, which throws on
     * a name that is not a RepeatMode. The fallback to the playlist, then the service, then OFF
     * only runs when no preferences object is returned. A stored "ALL_TRACKS" gives ALL_TRACKS.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getSavedRepeatMode for the shuffle key PLAYLIST_MODE, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously.
     * refreshPlaylistView reads listIndex to scroll back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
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
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs before every
     * showing and refills them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup with interruption allowed and
                // clears the pending item, so nothing reopens it after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }});
                return progressDialog;
            }

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Audio528680.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing by OK or by cancel clears showingTrackInfo, so the dialog is
                            // not shown again after a recreation.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                    })
                    .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info dialog from the track info fields each time it is shown. Every section
     * follows one rule: a non-empty text shows its heading, divider line and text, and a null or
     * empty one hides all three.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set, which leaves the earlier
                // contents in the reused view.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        // An empty or null title is shown as the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll is applied through a post, so it runs after the
                            // dialog has been laid out; before layout the scroll view has no
                            // content height to scroll.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }});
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                return;

            case DIALOG_PROGRESS:
                // Preparing the progress dialog is what starts a lookup for pendingItem. With no
                // pending item, for example after a cancel, the dialog is removed and a toast tells
                // so, through a post because it is still being prepared.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio528680TrackInfoErrorTask(this));
                    }
                    return;
                }
                else if (item.type.isLiveStream()) {
                    if (!isNewLastBadUrl(item.uri)) {
                        showTrackInfo(item, AudioLoadResult.empty());
                        return;
                    }

                    StreamInfoTask task = new StreamInfoTask(new Audio528680StreamInfoCallback(this, item));
                    trackInfoTask = task;

                    task.execute(item.uri);
                }
                else if (item.isAsset()) {

                    // Packaged assets are opened as file descriptors and read by AssetInfoTask;
                    // the result comes back through the callback, which calls showTrackInfo.
                    AssetInfoTask task = new AssetInfoTask(new Audio528680TrackInfoCallback(this, item));
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        // After a rotation the list may not be loaded again yet; its manager
                        // still holds it.
                        Playlist trackPlaylist = playlist != null ? playlist : Audio528680_PlaylistManager.getCurrentPlaylist();
                        String audioFolder = trackPlaylist != null ? trackPlaylist.folder : null;
                        String filename = uri;
                        // A non-empty folder is placed before the uri: folder "audio" with uri
                        // "intro.mp3" opens "audio/intro.mp3". A null or empty folder uses the uri
                        // alone.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            filename = audioFolder + "/" + uri;
                        }

                        task.execute(getAssets().openFd(filename));
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // fallback task is posted with the item instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio528680TrackInfoFallbackTask(this, item));
                        }
                    }
                }
                else {
                    // Any other item is read from its uri by FileInfoTask.
                    FileInfoTask task = new FileInfoTask(new Audio528680TrackInfoCallback(this, item));
                    trackInfoTask = task;

                    task.execute(item.uri);
                }

        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadUrl, and true otherwise. With lastBadUrl
     * "x", the uri "x" gives false and "y" gives true.
     */
    private boolean isNewLastBadUrl(String uri) {
        if (uri == null) {
            return false;
        }
        if (uri.equals(lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Called from CacheSyncTask's background thread. It is true only with a bound cache service, a
     * non-empty file name and an existing file at the service's path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onStop() {
        // On stop, an expandable playlist is saved unless the manager is already saving, and the
        // background cache sync is cancelled before its service is unbound.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio528680_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The player is unbound only when bindingPending is set, which is the case after onStart
        // or playTrackAt has requested a bind.
        if (bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // The cache binding from onStart is released on every stop.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again, and any refresh animation
        // is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled before the activity goes away, so its callback does not touch a
        // finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The blink ticker would otherwise keep running and hold this activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingItem = null;
        // The service reference is dropped here; the binding itself was released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean canWriteSettings() {
        // Below API level M there is no runtime check for writing system settings, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * position is the playlist row, not a RingtoneManager type.
     * Callers pass the context-menu position, and the ringtone type is picked from permissionCode
     * in the switch below. Both values are stored first so the permission callbacks and the
     * write-settings return path can finish the request later.
     */
    private void requestPermissionAndSet(final int permissionCode, final int position) {
        // Storing the request first lets the rationale dialog, the permission result and the
        // write-settings return path finish it later.
        pendingPermissionCode = permissionCode;
        pendingPermissionRow = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission: when Android says a rationale should be shown, a confirm
        // dialog asks first and OK then requests the permission; otherwise the permission is
        // requested at once. Either way the answer arrives in onRequestPermissionsResult under the
        // permission code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener clickHandler =
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is read when OK is pressed, so it is the
                                        // code this request set.
                                        ActivityCompat.requestPermissions(
                                            Audio528680.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                        break;
                                    }

                                    default: {
                                        // The negative button, like a cancel, drops the stored
                                        // request.
                                        pendingPermissionCode = -1;
                                        pendingPermissionRow = -1;
                                        break;
                                    }
                                }
                            }
                        };
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnCancelListener onCancel =
                    new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingPermissionRow = -1;
                          }
                    };
                showConfirmDialog(message, clickHandler, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionCode);
            }
        }
        else {
            // Storage permission is already held, so the request finishes now. The permission code
            // selects the RingtoneManager type, and position is passed on as the row position.
            switch (permissionCode) {
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionRow = -1;
        }
    }

    /**
     * Whatever the outcome, the stored request is cleared at the end, so a later result cannot
     * reuse it.
     */
    @Override
    public void onRequestPermissionsResult(final int permissionCode,
                                            final String permissions[],
                                            final int[] grantResults) {
        switch (permissionCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionRow is the row position stored by requestPermissionAndSet.
                    // A denial, or an empty grantResults array from an interrupted request, sets
                    // nothing.
                    setAsRingtone(pendingPermissionRow, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRow, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionRow, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
            }
        }

        pendingPermissionCode = -1;
        pendingPermissionRow = -1;
    }

    /**
     * Stores the request, then asks with a confirm dialog. OK opens the system write-settings
     * screen for this package, and its return reaches onActivityResult with
     * REQUEST_MANAGE_WRITE_SETTINGS. The negative button or a cancel clears the stored request.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int position) {
        pendingPermissionCode = permissionCode;
        pendingPermissionRow = position;

        final DialogInterface.OnClickListener clickHandler =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open directly on this app.
                            intent.setData(Uri.parse(
                                "package:com.cyvolor.ajah43"));
                            startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                            break;
                        }

                        default: {
                            pendingPermissionCode = -1;
                            pendingPermissionRow = -1;
                            break;
                        }
                    }
                }
            };
        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnCancelListener onCancel =
            new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingPermissionRow = -1;
                            }
            };

        showConfirmDialog(message, clickHandler, onCancel);
    }

    private void showConfirmDialog(final String message,
        final DialogInterface.OnClickListener clickHandler,
        final DialogInterface.OnCancelListener onCancel) {
        // The same handler serves both buttons; it tells them apart by the which value,
        // BUTTON_POSITIVE for OK.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * The time views are looked up on first use and cached; when the view is missing the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is set before the view check, so the text is kept and saved even when the
        // title view is absent.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist; otherwise play is
        // shown, so at most one of the two is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops the paused-state blinking and leaves the current time visible.
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, since onStop drops the cached one. Without
        // it nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without a service, or with one holding another playlist, the controls are reset to zero
        // times, the no_track title, play shown and no blinking, and the rows are redrawn.
        if (audioService == null) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        if (!isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Until the service has prepared the track, only the progress is reset; duration and title
        // are not read.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        }
        else {
            seekBar.setMax(audioService.getDuration());
            // The service's title only replaces a missing or no_track title, so a title or error
            // text set by a broadcast stays.
            if (titleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none, so the bar and the text show zero.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int total = audioService.getDuration();
            setTotalTimeText((total != -1)
                ? TimeFormatter.format(total)
                : "0:00");

            // While playing, progressRunnable is posted to run in one second, and it keeps
            // reposting itself while playback lasts.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

        // The listener is set again on each call. Only user drags seek, and only when the service
        // holds this playlist; the time text follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share action is always shown in the toolbar with the share icon;
        // with sharing off it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for a playlist that can be refreshed, and a refresh
        // animation asked for before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio items that match the stored modes each time the menu opens. A stored
        // SHUFFLE checks shuffle_mode_on and anything else checks shuffle_mode_off, while repeat
        // OFF, ALL_TRACKS and ONE_TRACK check off, all and single.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                boolean isSequential = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleItemId = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem item = submenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Collapses the refresh action view when the item exists and clears any pending start, so an
     * animation requested before the menu existed is not started later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle items change the mode but leave handled false, so the base class also sees
        // them. The repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";

                // With a prepared service, the text is the now-playing title in the listening_to
                // string, unless that title is empty or no_track, followed by the uri for a remote
                // item. Without a prepared service, the playlist's current item is labelled by
                // buildTrackLabel.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(currentItem);
                }

                // An empty text falls back to the listening_to string with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtil.getAppName(this, appLabelRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can return to it after
                // the expand.
                savePlaylistState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stopping goes through startService with the service's own stop action rather
                // than a call on the bound object.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio528680.this, audioService.getClass());
                    startService(intent);

                }
                handled = true;
                break;
            }
        }

        // Items not handled here go to the base class, and its false is passed on.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present. Title "Song",
     * artist "Band" and year "1999" give "Song (Band, 1999)", and title "Song" with album "Live"
     * gives "Song (Live)". A remote item gets a space and its uri added, and with no title the uri
     * alone is used. The text is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String label = (itemTitle != null) ? itemTitle : "";

                // Get artist
                String artist = item.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                // Get album
                String album = item.album;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                // Get year
                String year = item.year;
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // compose title with artist, album and year
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", ";
                            label += album;
                        }
                        if (hasYear) {
                            label += ", ";
                            label += year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", ";
                            label += year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                text = label;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * The local playlist is changed in place. The service's playlist is reshuffled only when its
     * order differs from the local one, so a shared instance is not shuffled twice. The mode is
     * saved under PLAYLIST_MODE. toastText is a toast message and is null from the menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist oldList = null;
        Playlist newList = null;

        // The local playlist is changed in place; SHUFFLE reorders it, while SEQUENTIAL only
        // records the mode.
        if (playlist != null) {
            oldList = playlist;
            newList = oldList;
            newList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                newList.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            newList = servicePlaylist;
            newList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !newList.hasSameOrder(playlist)) {
                    newList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getSavedShuffleMode sees the new mode at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode is applied to the service, the local playlist and the indicator, and saved under
     * REPEAT_MODE. toastText is a toast message and is null from the menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle on uses activeColor. Any other mode resets the icon and uses the dimmed inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = this.inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use activeColor, and OFF
     * uses the dimmed inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconId = R.drawable.ic_repeat_black_24dp;
            int color = this.inactiveColor;
            int colorAttrId = R.attr.colorPrimary;

            switch (repeatMode) {
                case OFF: {
                    break;
                }
                case ONE_TRACK: {
                    iconId = R.drawable.ic_repeat_one_black_24dp;

                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    iconId = R.drawable.ic_repeat_black_24dp;
                    int colorPrimary = ThemeAttrs.resolveColor(this, colorAttrId);
                    repeatIndicator.setColorFilter(colorPrimary);
                    color = activeColor;
                    break;
                }
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist from resources. onCreate passes one day, or 0
     * while track info is involved.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.ajah43.Audio528680.PlaylistManager.action.LOAD", null,
            Audio528680.this, Audio528680_PlaylistManager.class);

        intent.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", "Audio528680_playlist.json");
        intent.putExtra("com.example.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is placed in the manager's shared slot before the service starts, so
     * the save writes this screen's playlist to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.ajah43.Audio528680.PlaylistManager.action.SAVE", null,
            Audio528680.this, Audio528680_PlaylistManager.class);
        intent.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", "Audio528680_playlist.json");
        Audio528680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist built with this list's id and the stored modes into the manager's
     * slot, then asks the manager to fill it from the four track resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh animation runs until
     * then or until an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.ajah43.Audio528680.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio528680_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio528680/playlist_968321_647135_528680";
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio528680_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.ajah43.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528680_track_files);
        intent.putExtra("com.example.ajah43.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528680_track_titles);
        intent.putExtra("com.example.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528680_track_descriptions);
        intent.putExtra("com.example.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528680_track_types);

        intent.putExtra("com.example.ajah43.PlaylistManager.extra.FILENAME", "Audio528680_playlist.json");
        intent.putExtra("com.example.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the existing one the new playlist, scrolls to the
     * saved row, and then handles any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528680));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service. It plays only when the service is stopped,
        // or paused on another playlist; a service that is playing, or paused on this list, is
        // left alone. The requested track is cleared either way, so a service busy playing another
        // list drops the request.
        if (playlist != null && audioService != null) {
            boolean allowAutoplay = false;
            if (autoPlayTrack >= 0) {
                boolean doAutoplay = false;
                boolean samePlaylist =  playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    doAutoplay = true;
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    doAutoplay = true;
                }
                allowAutoplay = true;

                if (doAutoplay) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean doAutoplay = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    doAutoplay = true;
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    doAutoplay = true;
                }
                allowAutoplay = true;

                if (doAutoplay) {
                    playTrackAt(0);
                }
            }
            if (allowAutoplay) {
                autoPlayPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a new list. If the service's list is neither the same instance as
        // this screen's playlist nor the same playlist as newList, the service is left untouched.
        // Otherwise newList takes the service's player state and, where possible, its current
        // track, then replaces the service's list with resume position 0.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.sync();

                if (!oldList.isSameInstance(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old list's current index is trusted only if its item matches the
                    // service's current item. Otherwise newList is searched for that item, first
                    // as an item and then by uri. If the service plays a track at index 4 of the
                    // old list that sits at index 2 in newList, index becomes 2; if neither search
                    // finds it, it stays -1 and newList keeps its own index.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newList.indexOf(track);
                            if (index == -1) {
                                index = newList.indexOfUri(track.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whether or not the index step ran.
                newList.playbackState = audioService.getState();
            }
            // When the early return is not taken, the service gets newList, even when it held no
            // list before.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the row position and the group id the action, as onRowContextMenu
        // adds them; an id of -1 goes to the base class.
        int position = menuItem.getItemId();
        AudioItem item = null;

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();

        switch (id) {
            // Each of the three sound actions needs write-settings permission first; without it
            // the user is sent to that screen before the storage permission step.
            case Menu.FIRST: {
                // Ringtone menu item
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(REQUEST_WRITE_RINGTONE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, position);
                    }
                }

                break;
            }

            case Menu.FIRST + 1: {
                // Notification Sound menu item
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                }
                break;
            }

            case Menu.FIRST + 2: {
                // Alarm Sound menu item
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(REQUEST_WRITE_ALARM_SOUND_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND_PERMISSION, position);
                    }
                }
                break;
            }

            case Menu.FIRST + 3: {
                // Share menu item

                if (shareEnabled) {
                    // A missing playlist or row shows an error toast, and nothing is sent.
                    boolean handled = true;
                    String shareText = "";

                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            shareText = buildTrackLabel(item);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            handled = false;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        handled = false;
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppUtil.getAppName(this, appLabelRes));
                    }

                    if (handled) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Download and play: a PendingIntent to AudioService that plays this row is handed to
            // the cache service along with the download. Each PendingIntent gets a fresh request
            // code from IdGenerator, so it does not replace an earlier one built from an equal
            // intent. The play intent also carries the playlist id, the manager prefix, the title
            // and a PendingIntent that reloads the saved playlist.
            case 11: {
                // Download and play menu item
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist thisList = playlist;
                            String title = item.title;

                            Intent playerIntent = new Intent("com.cyvolor.ajah43.audio.action.PLAY", null,
                                Audio528680.this, AudioService.class);
                            // TRACK_INDEX is the row position, and the player type is 0 as in
                            // onStart.
                            playerIntent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", position);
                            playerIntent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                            if (thisList != null) {
                                playerIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_ID", thisList.id);
                            }
                            String prefix = Audio528680_PlaylistManager.getPrefix();
                            playerIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty()) {
                                playerIntent.putExtra("com.cyvolor.ajah43.extra.TITLE", title);
                            }

                            Intent playlistIntent = Audio528680_PlaylistManager.createLoadIntent(this, "Audio528680_playlist.json");
                            PendingIntent loaderIntent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistIntent, 0);
                            playerIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_LOAD_INTENT", loaderIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playerIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is used when present; otherwise the same
                                // download with autoplay is sent to it as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true,  pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                        "com.cyvolor.ajah43.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                // Without a PendingIntent an error toast is shown, and the menu
                                // item still counts as handled.
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }

            case 12: {
                // Download menu item

                if (playlist != null) {
                    // A plain download with the same eligibility as download and play, and without
                    // autoplay.
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.cyvolor.ajah43.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it this item does nothing.
            case 13: {
                // Cancel menu item

                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            // Both play groups play the row through playTrackAt.
            case 14:
            case 15: {
                // Play menu item

                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause, like stop below, acts only on the row that is current in a service holding
            // this playlist. The start position is reset and auto resume turned off before the
            // service's action is sent.
            case 16: {
                // Pause menu item

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio528680.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 17: {
                // Stop menu item

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio528680.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 18: {
                // reset menu item
                boolean success = false;

                // Reset: the current row of the service's playlist is also rewound with seekTo(0).
                // Any other row only has its stored progress set to 0 in the cache service, which
                // must be bound. The rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        success = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            success = true;
                        }
                    }
                }
                if (success) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // The cached file is deleted through the bound service, or with a DELETE intent when
            // it is not bound.
            case 19: {
                // delete menu item
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.cyvolor.ajah43.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Live streams and other items take the same path. The pending item is set and the
            // progress dialog shown, and onPrepareDialog then chooses the lookup by item type.
            case 6: {
                // info menu item
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                        else {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Moves the playlist's current index and takes the row's item from the adapter. When both that
     * item and the service exist, the service gets this playlist and its play action is sent with
     * the index; if either is missing, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioAdapter != null) {
            item = audioAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio528680.this, audioService.getClass());
            intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is dropped so the next setTitleText finds it again.
            titleView = null;

            // An unbound service is bound with the same intent, and its onServiceConnected then
            // updates the controls; otherwise they are updated now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        // Runs once a second while playing, moving the bar and time text to the service's
        // position. It stops rescheduling itself when playback stops or when the service or the
        // seek bar is gone.
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, and its presence is what onCreate checks
        // to restart the lookup.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);

        // The scroll of an open track info dialog is read now, so a recreated dialog can restore
        // it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play gives the service this playlist and plays its current index, or index 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio528680.this, audioService.getClass());
                intent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    Audio528680.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    Audio528680.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                    Audio528680.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                    Audio528680.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new mode.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each new mode.
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRowClick(final int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRowContextMenu(final ContextMenu menu, final int position) {
        // Nothing is added for a missing playlist or an invalid row. Each item uses its action as
        // group id and the row position as item id, which onContextItemSelected reads back. The
        // ringtone item also needs telephony, matching the check in setAsRingtone.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Listens for the two SetRingtoneService results; neither leads to any action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Currently we are not taking any action here.
            }
            else if ("com.cyvolor.ajah43.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist, so playback of
            // another list does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.cyvolor.ajah43.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyvolor.ajah43.extra.STATE");
                intent.getIntExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Stopped resets the bar and time, shows play, stops the blink, and blanks a
                    // title that is not already no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    // Preparing shows the new title and the pause button, and resets the time,
                    // before the track has any position.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyvolor.ajah43.broadcast.POSITION_CHANGED".equals(action)) {
                // The position update only moves an existing seek bar; the time text is formatted
                // from the same value.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyvolor.ajah43.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. While the service is stopped, a title
                // other than no_track is blanked instead of replaced: with the title "Song A" and
                // the service stopped, the new text is shown as empty.
                String text = intent.getStringExtra("com.cyvolor.ajah43.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTitleText(text);
            }
            else if ("com.cyvolor.ajah43.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            }
            else if ("com.cyvolor.ajah43.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cyvolor.ajah43.extra.ERROR_MESSAGE");
                // The service's error message replaces the title text.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean samePlaylist;

            // samePlaylist is decided before the local playlist is replaced. It is true when the
            // service has no list or holds the same playlist as the old local one, and false
            // without a service.
            if ("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList == null || currentList.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                    else {
                        samePlaylist = false;
                    }
                }
                else {
                    samePlaylist = false;
                }

                // The stored modes are read and applied to the new list, since a loaded list may
                // carry other modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newList = Audio528680_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist hands the list to the service when the service's list
                    // relates to it, and then the view and indicators are updated.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded list is written back to the playlist file.
                    savePlaylist();

                    // A service that held no list or the same list is given the new instance with
                    // start position 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls follow the new list, and a service paused on it restarts the
                    // blinking time.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from resources instead.
                expandPlaylist();
            }
            else if ("com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the list is not saved here, since
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // animation is stopped.
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList == null || currentList.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newList = Audio528680_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.example.ajah43.Audio528680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Of the errors, only a failed expand changes the screen, by stopping the refresh
                // animation. valueOf throws on an unknown status name.
                if ("com.example.ajah43.Audio528680.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.example.ajah43.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;

                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile the cache service's record for each playlist item with
     * the files on disk and with what the player is doing. It returns whether any row needs
     * redrawing. activity must be set before execute, and the task reads that activity's fields
     * from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio528680 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Nothing is checked without a playlist or a bound cache service.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }

            boolean updatePlaylist = false;

            // Downloaded files only count when caching is on; queued items are started only when
            // auto download is on.
            boolean autoCacheEnabled = AutoCacheSettings.isCacheEnabled();
            boolean queuedDownloads = AutoCacheSettings.isAutoDownloadEnabled();

            // With no player, for each tracked item: a downloaded flag stays only when caching is
            // on and the file exists, and is cleared otherwise. An item that is not flagged but is
            // in state DOWNLOADED gets the flag back if its file exists, or goes to NONE
            // otherwise. Items in other states are skipped.
            if (activity.audioService == null) {
                String uri;

                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Each item that reaches this point was changed above, so the rows
                            // need redrawing.
                            updatePlaylist = true;
                        }
                    }
                }
            }
            else {
                // With a player, playItem is the service's current item when the service holds
                // this playlist, or AudioItem.empty() otherwise, so that no row counts as current.
                boolean samePlaylist;
                if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                    samePlaylist = true;
                }
                else {
                    samePlaylist = false;
                }

                String uri;
                AudioItem playItem = null;
                if (samePlaylist) {
                    playItem = activity.audioService.getCurrentItem();
                }
                else {
                    playItem = AudioItem.empty();
                }

                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        uri = item.uri;

                        boolean isCurrentTrack = item.isSameTrack(playItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Downloaded flags are checked as in the no-player branch, but only
                            // actual changes mark the rows for redrawing.
                            if (cacheItem.downloaded) {
                                if (!(autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updatePlaylist = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updatePlaylist = true;
                            }

                            // Queued items start downloading when auto download is on. A PLAYING
                            // or STREAMING state left on any row other than the service's current
                            // track is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (queuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                                // In case we are starting the activity while
                                // something is playing
                                if (!samePlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatePlaylist = true;
                                }
                            }
                        }

                        // The current track's state is set from the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. In any other state the row is
                        // left as it is.
                        if (samePlaylist && isCurrentTrack) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(uri, state);
                            updatePlaylist = true;
                        }
                    }
                }
            }

            return new Boolean(updatePlaylist);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            boolean doUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (doUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
