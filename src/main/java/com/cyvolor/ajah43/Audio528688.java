/*
 * Runs a playlist screen that lists tracks, drives playback through a bound AudioService and
 * tracks downloaded copies through a bound AudioCacheService. The playlist either comes straight
 * from resource arrays or is loaded, expanded and saved by Audio528688_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist field.
 * onStart binds both services and registers the receivers; onStop saves, unbinds and unregisters
 * them, so the two must stay paired. The playlist field, the service's playlist and the shuffle
 * and repeat values in shared preferences are kept in step by the connection callback, the
 * receivers and the mode setters. Row context menus lead to track info dialogs, downloads, sharing
 * and a permission chain for setting ringtone, notification or alarm sounds.
 */
package com.cyvolor.ajah43;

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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for AudioListAdapter, which refreshPlaylistView passes "this" three
 * times when it creates the adapter.
 */
public class Audio528688 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean featureEnabled = true;
  /**
   * String resource id of the app name. It holds -1 until onCreate fills it, and the share
   * fallbacks pass it to AppUtil.getAppName.
   */
  int appLabelRes;
  /**
   * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1
   * when nothing is pending. The same number is used as the permission request code.
   */
  private int permissionRequestCode;
  /**
   * List row waiting on the same permission step, or -1. It is read together with
   * permissionRequestCode and both are reset together.
   */
  private int permissionRequestRow;
  private int toolbarColor;
  /**
   * Last text written to the track title by setTrackTitleText. It is saved across recreation and
   * compared to the no_track string to decide whether a status line may be overwritten.
   */
  private String statusText;
  private PlayerType playerType;
  /**
   * One Toast reused by showToast, created on first use.
   */
  private Toast toast;
  /**
   * Tint for controls that are on or always visible; inactiveTint is the dimmed tint for shuffle
   * and repeat when off. Both start at the same fixed value until applyToolbarTint replaces them
   * from onCreate.
   */
  private int activeTint;
  private int inactiveTint;
  /**
   * Set by serviceConnection and cleared in onDestroy; most playback paths check it for null first
   * because binding completes asynchronously after onStart.
   */
  private AudioService audioService;
  private boolean serviceBound;
  /**
   * True from the bindService call in onStart or playTrackAt until onStop unbinds, so the playback
   * service is bound at most once per start.
   */
  private boolean bindRequested;
  private boolean cacheBound;
  /**
   * Set by cacheServiceConnection. Menu actions fall back to sending intents to AudioCacheService
   * when it is still null.
   */
  private AudioCacheService cacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * These flags gate which context-menu entries onRowContextMenu adds and which groups
   * onContextItemSelected acts on.
   */
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareEnabled;
  /**
   * Visibility the blink runnable will apply on its next tick; it flips after each tick.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor, so it posts to the thread that built the activity, the main
   * thread. Track info results are posted through it so dialogs are touched only there.
   */
  private final Handler mainHandler;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog(2) and filled in
   * onPrepareDialog(2).
   */
  private View trackInfoView;
  /**
   * Track info fields shown by dialog 2. showTrackInfoDialog writes them, onSaveInstanceState
   * stores them and onCreate reads them back under the same keys.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private CacheSyncTask cacheSyncTask;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up. It is parcelled into
   * the saved state so a recreated activity can restart the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch for pendingTrackItem, kept so the progress dialog's cancel and onDestroy
   * can stop it.
   */
  InfoTask trackInfoTask;
  private int displayRotation;
  /**
   * URL compared by isNewLastBadUrl. A live stream whose URL equals it is not queried again.
   */
  volatile String lastBadUrl;
  /**
   * True when the playlist comes from Audio528688_PlaylistManager rather than being built directly
   * from resources; it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once the
   * service is bound and a playlist exists, by serviceConnection or refreshPlaylistView.
   */
  private int autoPlayTrack;
  /**
   * When true and no autoPlayTrack is set, the first track is started as soon as both the service
   * and a playlist are available.
   */
  private boolean startPlaybackPending;
  private boolean retainingConfig;
  /**
   * Refresh item from the options menu, or null when the menu has not been built or refresh is not
   * offered.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner request made before refreshMenuItem existed, so
   * onCreateOptionsMenu can show it later.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; true only for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is meant to be open; both dialog buttons clear it.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown in the list. It is replaced by the manager's broadcasts, and may be swapped for
   * the service's own instance when both have the same id.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi pendingTask;
  /**
   * View references found lazily with findViewById. onStop nulls seekBar and trackTitleView so
   * they are looked up again on the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Drives the blinking current-time label while playback is paused.
   */
  private BlinkController blinker;

  public Audio528688() {
    super();
    // -1 marks "not set yet" for the app label, pending permission code and row, display
    // rotation and autoplay track. Later code tests for exactly -1.
    this.appLabelRes = -1;
    this.permissionRequestCode = - 1;
    this.permissionRequestRow = - 1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    // Both tints start equal. applyToolbarTint, called at the end of onCreate, overwrites them
    // from the toolbar theme or the swatch colour.
    this.activeTint = -536870913;
    this.inactiveTint = -536870913;
    this.serviceBound = false;
    this.bindRequested = false;
    this.ringtoneMenuEnabled = true;
    this.notificationMenuEnabled = true;
    this.alarmMenuEnabled = true;
    this.shareMenuEnabled = true;
    this.shareEnabled = true;
    this.blinkVisible = false;
    // The blinker flips the current-time label between visible and invisible. blinkVisible
    // holds the state to apply next. It does nothing until currentTimeView has been looked up, and
    // stopBlinking forces the label visible again.
    this.blinker = new BlinkController(new Runnable() {
      public final void run() {
          TextView target;
          int visibility;
          if (Audio528688.this.currentTimeView != null)
          {
              if (Audio528688.this.blinkVisible)
              {
                  target = Audio528688.this.currentTimeView;
                  visibility = View.VISIBLE;
              }
              else
              {
                  target = Audio528688.this.currentTimeView;
                  visibility = View.INVISIBLE;
              }
              target.setVisibility(visibility);
              Audio528688.this.blinkVisible = !Audio528688.this.blinkVisible;
          }
      }
    });
    // Handler() attaches to the looper of the constructing thread.
    this.mainHandler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
  }

  /**
   * Runs once the playback service is bound. It refreshes the controls, resumes the paused blink,
   * reconciles playlists, starts any pending autoplay and redraws the mode indicators.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; get() returns the service itself.
      Audio528688.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio528688.this.serviceBound = true;
      Audio528688.this.refreshPlayerUi();
      if (Audio528688.this.audioService != null && Audio528688.this.isPlayingCurrentPlaylist() &&
          Audio528688.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio528688.this.blinker != null) {
        Audio528688.this.blinker.start();
      }
      if (Audio528688.this.playlist != null && Audio528688.this.audioService != null) {
        Playlist playlist = Audio528688.this.audioService.getPlaylist();
        // A service with no list, or an empty one, takes this activity's list, starting from
        // position 0 with auto-resume off.
        if (playlist == null || playlist.size() == 0) {
          Audio528688.this.audioService.setPlaylist(Audio528688.this.playlist);
          Audio528688.this.audioService.startPosition = 0;
          Audio528688.this.audioService.setAutoResume(false);
        } else if (Audio528688.this.playlist.isSamePlaylist(playlist)) {
          Audio528688.this.playlist = playlist;
          Audio528688.this.audioService.startPosition = 0;
          Audio528688.this.audioService.setAutoResume(false);
          AudioListAdapter adapter = (AudioListAdapter) Audio528688.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }
        // An explicit autoplay index wins over startPlaybackPending. Either way both markers are
        // cleared so the start happens only once.
        if (Audio528688.this.autoPlayTrack >= 0) {
          Audio528688.this.playTrackAt(Audio528688.this.autoPlayTrack);
          Audio528688.this.autoPlayTrack = -1;
          Audio528688.this.startPlaybackPending = false;
        } else if (Audio528688.this.startPlaybackPending) {
          Audio528688.this.playTrackAt(0);
          Audio528688.this.startPlaybackPending = false;
        }
      }
      // Indicators are redrawn here because the modes may come from the service once it is
      // connected.
      Audio528688.this.updateShuffleIndicator(Audio528688.this.getShuffleMode());
      Audio528688.this.updateRepeatIndicator(Audio528688.this.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName name) {
      Audio528688.this.serviceBound = false;
    }
  };

  /**
   * Once the cache service is bound it switches to "audio_cache.dat", merges entries from this
   * activity's own cache file and then starts CacheSyncTask to check the entries against the
   * playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio528688.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio528688.this.cacheBound = true;
      Audio528688.this.cacheService.switchToFile("audio_cache.dat");
      Audio528688.this.cacheService.loadAndMerge("Audio528688_cache.dat");
      Audio528688.this.cacheSyncTask = new CacheSyncTask();
      // The task reads everything through this field, so it has to be set before execute().
      Audio528688.this.cacheSyncTask.activity = Audio528688.this;
      Audio528688.this.cacheSyncTask.execute();
    }

    public final void onServiceDisconnected(ComponentName name) {
      Audio528688.this.cacheBound = false;
      Audio528688.this.pendingTask = null;
    }
  };

  /**
   * Updates the seek bar and time label from the service's position, then posts itself again one
   * second later while the service reports playing. Once playback stops the chain ends until
   * refreshPlayerUi posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
      int progress;
      if (Audio528688.this.audioService == null)
        return;
      if (Audio528688.this.seekBar != null) {
        progress = Audio528688.this.audioService.getCurrentPosition();
        // A position of -1 means no position is known, so the label shows "0:00".
        if (progress != -1) {
          Audio528688.this.seekBar.setProgress(progress);
          Audio528688.this.setCurrentTimeText(TimeFormatter.format(progress));
        } else {
          Audio528688.this.seekBar.setProgress(progress);
          Audio528688.this.setCurrentTimeText("0:00");
        }
        if (Audio528688.this.audioService.isPlaying()) {
          Audio528688.this.seekBar.postDelayed(Audio528688.this.progressUpdater, 1000);
        }
      }
    }

  };

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onRowClick(int position) {
    if (position < 0)
      return;
      this.playTrackAt(position);
      Audio528688.this.getAnalyticsEventName();
      Audio528688.this.getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. The row index is the item id of each entry and the
   * group id picks the action, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
   * notification, 3 alarm, 4 share.
   */
  @Override
  public final void onRowContextMenu(ContextMenu menu, int position) {
    if (playlist == null)
      return;
    if (playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      // Track info is offered only for a row that has an item; otherwise the header falls back to
      // a generic title.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, because hasTelephony is false only on devices
      // that report no phone type.
      if (this.ringtoneMenuEnabled && this.hasTelephony()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Listens to the playback service's broadcasts and mirrors them in the controls. Every broadcast
   * is dropped while the service plays a different playlist than this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    public void onReceive(Context context, Intent intent) {
      String action, state, text, errorMessage;
      int position;
      if (!Audio528688.this.isPlayingCurrentPlaylist()) {
        return;
      }
      action = intent.getAction();
      if ("com.cyvolor.ajah43.broadcast.STATE_CHANGED".equals(action)) {
        state = intent.getStringExtra("com.cyvolor.ajah43.extra.STATE");
        intent.getIntExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the exact name of a PlaybackState; valueOf throws for any
        // other string, null included.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Stopped:
            if (Audio528688.this.seekBar == null) {
              Audio528688.this.seekBar = Audio528688.this.findViewById(R.id.seekbar);
            }
            if (Audio528688.this.seekBar != null) {
              Audio528688.this.seekBar.setProgress(0);
            }
            Audio528688.this.setCurrentTimeText("0:00");
            Audio528688.this.updatePlayPauseButtons(false);
            Audio528688.this.stopBlinking();
            // The title is blanked only while it shows something other than the no_track text, so
            // an idle "no track" message stays.
            if (Audio528688.this.statusText != null && !Audio528688.this.statusText.equals(Audio528688.this.getString(R.string.no_track))) {
              Audio528688.this.setTrackTitleText("");
            }
            break;
          case Paused:
            Audio528688.this.updatePlayPauseButtons(false);
            // Paused playback blinks the current-time label until a later state stops it.
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Preparing:
            if (Audio528688.this.audioService != null) {
              Audio528688.this.setTrackTitleText(Audio528688.this.audioService.getNowPlayingText());
            }
            Audio528688.this.updatePlayPauseButtons(true);
            Audio528688.this.stopBlinking();
            if (Audio528688.this.seekBar != null) {
              Audio528688.this.seekBar.setProgress(0);
            }
            Audio528688.this.setCurrentTimeText("0:00");
            break;
          case Playing:
            // refreshPlayerUi sets the bar maximum and restarts the one-second progress updater
            // for the new track.
            Audio528688.this.refreshPlayerUi();
            Audio528688.this.updatePlayPauseButtons(true);
            Audio528688.this.stopBlinking();
            break;
        }
        // Row icons depend on the playback state, so the list is redrawn after any state change.
        RecyclerView.Adapter adapter = Audio528688.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.cyvolor.ajah43.broadcast.POSITION_CHANGED".equals(action)) {
        // The reported position is in the same units as the seek bar; TimeFormatter turns it into
        // the "m:ss" label.
        if (Audio528688.this.seekBar != null) {
          position = intent.getIntExtra("com.cyvolor.ajah43.extra.SEEK_POSITION", 0);
          Audio528688.this.seekBar.setProgress(position);
          Audio528688.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.cyvolor.ajah43.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text is replaced with "" when the service is
        // stopped and the title shows something other than no_track, so a stopped player shows no
        // stale title.
        if ( text == null || text.length() == 0) {
          text = Audio528688.this.getString(R.string.no_track);
        } else if (Audio528688.this.audioService != null && Audio528688.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                Audio528688.this.statusText != null && !Audio528688.this.statusText.equals(Audio528688.this.getString(R.string.no_track))) {
          text = "";
        }
        Audio528688.this.setTrackTitleText(text);
      } else if ("com.cyvolor.ajah43.broadcast.ERROR".equals(action)) {
        errorMessage = intent.getStringExtra("com.cyvolor.ajah43.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio528688.this.setTrackTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    public void onReceive(Context context, Intent intent) {
      // nothing to do
    }
  }

  /**
   * Reacts to Audio528688_PlaylistManager: a loaded or expanded playlist replaces the current one,
   * a failed load triggers an expansion from resources, and an expansion error stops the refresh
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    public void onReceive(Context context, Intent intent) {
      boolean samePlaylist;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      String action, reason;
      Playlist playlist;
      action = intent.getAction();
      if ("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service should take the new list is decided before the field is replaced. It
        // is false only when there is no service, or when the service already holds a list with a
        // different id. A service with no playlist counts as the same.
        samePlaylist = true;
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio528688.this.playlist))) {
          samePlaylist = false;
        }
        // Modes are read from preferences before the list is replaced and copied onto it, so a
        // freshly loaded list follows the user's saved shuffle and repeat settings rather than
        // whatever it was stored with.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        playlist = Audio528688_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio528688.this.playlist = playlist;
          Audio528688.this.playlist.repeatMode = repeatMode;
          Audio528688.this.playlist.shuffleMode = shuffleMode;
          Audio528688.this.syncServicePlaylist(Audio528688.this.playlist);
          Audio528688.this.refreshPlaylistView();
          Audio528688.this.updateShuffleIndicator(Audio528688.this.getShuffleMode());
          Audio528688.this.updateRepeatIndicator(Audio528688.this.getRepeatMode());
          // A loaded list is saved again right away; expanded lists skip this because
          // expandPlaylist asks the manager to save after expanding.
          Audio528688.this.savePlaylist();
          // samePlaylist is true only when audioService was non-null, so the service can be used
          // here.
          if (samePlaylist) {
            audioService.setPlaylist(Audio528688.this.playlist);
            audioService.startPosition = 0;
          }
          Audio528688.this.refreshPlayerUi();
          // Resumes blinking if the service is paused on this list, since refreshPlayerUi may have
          // stopped it.
          if (Audio528688.this.audioService != null && Audio528688.this.isPlayingCurrentPlaylist() &&
                  Audio528688.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio528688.this.blinker != null) {
            Audio528688.this.blinker.start();
          }
        }
      } else if ("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so one is built again from the resource arrays.
        Audio528688.this.expandPlaylist();
      } else if ("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        samePlaylist = true;
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist
            (Audio528688.this.playlist))) {
          samePlaylist = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        playlist = Audio528688_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio528688.this.playlist = playlist;
          Audio528688.this.playlist.repeatMode = repeatMode;
          Audio528688.this.playlist.shuffleMode = shuffleMode;
          Audio528688.this.syncServicePlaylist(Audio528688.this.playlist);
          Audio528688.this.refreshPlaylistView();
          Audio528688.this.updateShuffleIndicator(Audio528688.this.getShuffleMode());
          Audio528688.this.updateRepeatIndicator(Audio528688.this.getRepeatMode());
          if (samePlaylist) {
            audioService.setPlaylist(Audio528688.this.playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs whether or not a playlist came back, so the spinner stops in both cases.
        Audio528688.this.hideRefreshProgress();
      } else if ("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.ERROR".equals(action)) {
        reason = intent.getStringExtra("com.cyvolor.ajah43.PlaylistManager.extra.STATUS");
        if (reason != null) {
          // The STATUS extra must be the exact name of a PlaylistStatus; only an expansion error
          // needs action, because only expansion shows the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(reason);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              Audio528688.this.hideRefreshProgress();
              break;
          }
        }
      }

    }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts; both pass the checks and
   * then do nothing, and any other action returns early.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET".equals(action)) {
        if (!"com.cyvolor.ajah43.SetRingtoneService.ERROR".equals(action)) {
          return;
        }
      }
    }
  }
  /**
   * Handles the transport buttons. Play, pause and stop need a bound service. Previous and next go
   * to the service only when it plays this list; otherwise they just move this list's cursor.
   */
  public void onClick(View view) {
    RecyclerView.Adapter adapter;
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play) {
      if (this.audioService == null)
        return;
      // Play first hands this list to the service so the index in the intent refers to it; without
      // a playlist the index sent is 0.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio528688.this, this.audioService.getClass());
      playIntent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
      playIntent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
      startService(playIntent);
      Audio528688.this.getAnalyticsEventName();
      Audio528688.this.getActivityTitleForAnalytics();
      return;
    }
    if (id == R.id.pause) {
      if (this.audioService == null)
        return;
      Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio528688.this, this.audioService.getClass());
      startService(pauseIntent);

    } else if (id == R.id.stop) {
      if (this.audioService == null)
        return;
      Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio528688.this, this.audioService.getClass());
      startService(stopIntent);

    } else if (id == R.id.prev) {
      if (this.isPlayingCurrentPlaylist()) {
        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, Audio528688.this, this.audioService.getClass());
        startService(prevIntent);

      } else if (this.playlist != null) {
        // Without the service on this list, only the highlighted row moves and nothing starts
        // playing.
        this.playlist.previous();
        adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (this.isPlayingCurrentPlaylist()) {
        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, Audio528688.this, this.audioService.getClass());
        startService(nextIntent);

      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.indicator_shuffle) {
      // Shuffle is a two-state toggle; any mode other than SEQUENTIAL turns it off.
      if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      } else {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = this.getRepeatMode();
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
      switch (repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
      }

    }
  }

  /**
   * Lower-cases the fixed type name, so the result is "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio528688_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent activity class names come from the activity_000_classes string array.
   */
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns true when no TelephonyManager is available. Otherwise it checks that the phone type is
   * not PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * "material" is passed to the shared checker as it stands.
   */
  protected boolean isParentReachable() {
    return Audio528688.parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Builds a share line from a track. For example, title "Song", artist "A", no album and year
   * "1999" give "Song (A, 1999)", and a remote track adds a space and its URI. With no title the
   * URI alone is used; with neither the label is "". The result is wrapped in the listening_to
   * string.
   */
  private String buildTrackLabel(AudioItem track) {
    String label = "";
    if (track != null) {
      String name = track.title;
      if (name != null && name.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        label = name;
        // Parentheses are added only if at least one of artist, album or year is present, and the
        // commas only go between parts that exist.
        if (hasArtist || hasAlbum || hasYear) {
          label = label + " (";
          if (hasArtist) {
            label += artist;
            if (hasAlbum) {
              label = label + ", " + album;
            }
            if (hasYear) {
              label = label + ", " + year;
            }
          } else if (hasAlbum) {
            label += album;
            if (hasYear) {
              label = label + ", " + year;
            }
          } else if (hasYear) {
            label += year;
          }
          label += ")";
        }
        if (track.isRemote()) {
          if (label.length() > 0) {
            label += " ";
          }
          label += track.uri;
        }
      } else {
        String streamUrl = track.uri;
        if (streamUrl != null && streamUrl.length() > 0) {
          label = track.uri;
        }
      }
    }
    return this.getString(R.string.listening_to, label);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the system write-settings screen. Once access is granted, the pending request goes on
    // to the storage permission step; without it the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending values must still be set, because cancelling the earlier dialog clears
        // them.
        if (this.permissionRequestCode != -1 && this.permissionRequestRow != -1) {
          this.startSetSoundWithPermission(this.permissionRequestCode, this.permissionRequestRow);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionRequestRow = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1, 2 and 3 are the context-menu groups used in startSetSoundWithPermission; each
   * maps to its RingtoneManager type, and permissionRequestRow gives the row. Empty results, as
   * when the request is cancelled, start nothing.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
        this.startSetRingtoneService(this.permissionRequestRow, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
        this.startSetRingtoneService(this.permissionRequestRow, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
        this.startSetRingtoneService(this.permissionRequestRow, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared after every result, including codes handled by the superclass.
    this.permissionRequestCode = -1;
    this.permissionRequestRow = -1;
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Item ids carry the row index and group ids the action. Groups 1 to 3 first need system
   * write-settings access, then storage permission, before the sound is set. The other groups
   * download, cancel, play, pause, stop, restart, delete or show info for that row. Handled groups
   * return true.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int listIndex = item.getItemId();
    if (listIndex == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1: {
        if (ringtoneMenuEnabled) {
          // Write-settings access is checked first; without it the user is sent to the system
          // screen and onActivityResult resumes the flow.
          if (canWriteSettings()) {
            this.startSetSoundWithPermission(1, listIndex);
          } else {
            this.requestWriteSettingsPermission(1, listIndex);
          }
        }
      }
      break;
      case 2: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            this.startSetSoundWithPermission(2, listIndex);
          } else {
            this.requestWriteSettingsPermission(2, listIndex);
          }
        }
      }
      break;
      case 3: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            this.startSetSoundWithPermission(3, listIndex);
          } else {
            this.requestWriteSettingsPermission(3, listIndex);
          }
        }
      }
      break;
      case 4: {
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(listIndex);
            if (track != null) {
              String text = buildTrackLabel(track);

              // With nothing to say about the track, the share text names the app instead.
              if (text.length() == 0) {
                text = this.getString(R.string.listening_to,
                        AppUtil.getAppName(this, this.appLabelRes));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          // Share is started only when a text was built; the toasts above cover the missing list
          // and missing item cases.
          if (intent != null) {
            startActivity(intent);
            break;
          }
        }
      }
      break;
      case 11: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(listIndex);
          // Download-and-play applies only to downloadable tracks that are not live streams.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code. With flags 0 a PendingIntent matching
            // an earlier one would be reused, which would replace the extras of a download that is
            // still pending.
            int loadRequestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String name = track.title;
            // Play request fired once the download ends. It carries the row, playlist id and
            // manager prefix so the service can find the track, plus a PendingIntent that reloads
            // the saved playlist JSON first.
            Intent downloadIntent = new Intent("com.cyvolor.ajah43.audio.action.PLAY", null, this, AudioService.class);
            downloadIntent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", listIndex);
            downloadIntent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              downloadIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            downloadIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_MANAGER_PREFIX", Audio528688_PlaylistManager.getPrefix());
            if ( name != null && !name.isEmpty() ) {
              downloadIntent.putExtra("com.cyvolor.ajah43.extra.TITLE", name);
            }
            Intent loadIntent = Audio528688_PlaylistManager.createLoadIntent(this, "Audio528688_playlist.json");
            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            downloadIntent.putExtra("com.cyvolor.ajah43.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
            PendingIntent autoplayIntent = PendingIntent.getService(this, loadRequestCode, downloadIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service is called directly; otherwise the same download goes out as
              // an intent to AudioCacheService.
              if (cacheService != null) {
                cacheService.startDownload(track.uri, false, true, autoplayIntent);
              } else {
                Intent serviceIntent = new Intent("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", track.uri);
                serviceIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY_INTENT", autoplayIntent);
                this.startService(serviceIntent);
              }
              Audio528688.this.getAnalyticsEventName();
              Audio528688.this.getActivityTitleForAnalytics();
              return true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;
      }
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(listIndex);
          // Plain download: same eligibility as group 11, but no autoplay intent is attached.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(track.uri);
              return true;
            }
            Intent serviceIntent = new Intent("com.cyvolor.ajah43.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", track.uri);
            serviceIntent.putExtra("com.cyvolor.ajah43.extra.AUTOPLAY", false);
            this.startService(serviceIntent);
            return true;
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it the group falls through and still
        // returns true.
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(listIndex);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(listIndex);
        Audio528688.this.getAnalyticsEventName();
        Audio528688.this.getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop apply only to the row that is the current track of the list the service
        // plays; other rows are ignored.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          this.startService(serviceIntent);
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(serviceIntent);
          return true;
        }
        break;
      case 18: {
        if (audioService == null || playlist == null) {
          break;
        }
        boolean forceRedraw = false;
        // Restart from the beginning: for the track now loaded in the service, playback seeks to 0
        // and the saved cache position is reset. For other rows only the saved position is reset,
        // which needs the cache service.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(listIndex), 0);
          }
          forceRedraw = true;
        } else if (cacheService != null) {
          cacheService.setProgress(playlist.getUri(listIndex), 0);
          forceRedraw = true;
        }
        if (forceRedraw) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
      case 19:
        if (playlist != null) {
          // Deleting the cached file goes through the bound service or, without it, a DELETE
          // intent.
          AudioItem track = playlist.getItem(listIndex);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteFile(track.uri);
            } else {
              Intent serviceIntent = new Intent("com.cyvolor.ajah43.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.cyvolor.ajah43.extra.FROM_URI", track.uri);
              this.startService(serviceIntent);
            }
            return true;
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem track = playlist.getItem(listIndex);
          if (track != null) {
            track.type.isLiveStream();
            // The fetch itself starts in onPrepareDialog(3), which reads pendingTrackItem, so it
            // has to be set before showDialog.
            pendingTrackItem = track;
            this.showDialog(3);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the screen: it inflates the controls stub, wires the buttons and list, restores saved
   * state, records an autoplay request, obtains a playlist and finally tints the controls.
   * super.onCreate has to run first so the views can be found.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio528688_activity_title);
    ViewStub musicControls = this.findViewById(R.id.music_controls);
     if (musicControls != null){
       musicControls.setLayoutResource(R.layout.music_controls);
       // With View.NO_ID the inflated root keeps the id given in its own layout.
       musicControls.setInflatedId(View.NO_ID);
       // If the stub inflates nothing, it is hidden so it takes no space.
       if (musicControls.inflate() == null) {
         musicControls.setVisibility(View.GONE);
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
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The app label is filled in only while it still holds the -1 sentinel.
    if (appLabelRes == -1) {
      appLabelRes = AppUtil.getAppNameId(this);
    }
    // savedShowingTrackInfo becomes true when the dialog was open or an info fetch was pending; it
    // then shortens the playlist load age below.
    boolean savedShowingTrackInfo = false;
    if (savedInstanceState != null) {
      savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = savedShowingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        savedShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = this.getIntent();
    // Autoplay is read only on a fresh start, so a recreated activity does not start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;
    // While the manager is already loading, no second request is sent; the result arrives by
    // broadcast.
    if (!Audio528688_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio528688_track_types, R.array.Audio528688_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A fresh start accepts a saved list up to one day old (86,400,000 ms); when the info
        // dialog was open or pending the maximum age is 0 instead.
        long maxAgeMillis = !showingTrackInfo && !savedShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        // A fixed playlist is built here from the four resource arrays under the same id the
        // manager uses, so isSamePlaylist matches the two versions.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio528688/playlist_968321_647135_528688";
        expander = expander.fromResources(this, R.array.Audio528688_track_files, R.array.Audio528688_track_titles,
                R.array.Audio528688_track_descriptions, R.array.Audio528688_track_types);
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = Audio528688.this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio528688_track_types,
                R.array.Audio528688_track_files);
        refreshNeeded = playlistExpandable;
      }
      // If an expansion is already running, the spinner is shown again, or queued until the menu
      // exists.
      if (Audio528688_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (disp != null) {
      this.displayRotation = disp.getRotation();
    }
    this.applyToolbarTint(-1);
  }

  /**
   * Dialog 2 shows track info, filled later by onPrepareDialog. Dialog 3 is an indeterminate
   * progress dialog shown while the info is fetched.
   */
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                Audio528688.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                Audio528688.this.showingTrackInfo = false;
              }
            })
            .create();
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // a fresh one and starts a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Inflates the list menu, keeps share as an action if enabled and keeps refresh only for
   * expandable playlists. A spinner requested before the menu existed is shown here.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem item;
    if (shareEnabled) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        this.showRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
  }

  /**
   * cancel(true) interrupts the fetch thread, and a cancelled AsyncTask skips onPostExecute.
   */
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // The blink ticker would otherwise keep running and hold this activity.
    if (blinker != null) {
      blinker.stop();
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles menu actions. handled stays false for shuffle choices, and for repeat choices when
   * there is no playlist, so those also reach the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = true;
    switch (id) {
      case R.id.share:
        String title = "";
        // Share prefers the service's now-playing text once it is prepared, adding the URI for
        // remote tracks. Otherwise it describes the playlist's current item through
        // buildTrackLabel.
        if (this.audioService != null && audioService.isPrepared()) {
          String trackTitle = this.audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0) {
            if (!trackTitle.equals(this.getString(R.string.no_track))) {
              title = this.getString(R.string.listening_to, trackTitle);
            }
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.isRemote()) {
            if (title.length() > 0) {
              title = title + " ";
            }
            title = title + currentTrack.uri;
          }
        } else if (this.playlist != null) {
          int trackIndex = this.playlist.getCurrentIndex();
          if (trackIndex != -1) {
            title = this.buildTrackLabel(this.playlist.getCurrentItem());
          }
        }
        if (title.length() == 0) {
          title = this.getString(R.string.listening_to, AppUtil.getAppName(
                  this, this.appLabelRes));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", title);
        this.startActivity(shareIntent);
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh: {
        // The scroll position is saved before the list is rebuilt so refreshPlaylistView can
        // return to it.
        savePlaybackState();
        expandPlaylist();
        Audio528688.this.getAnalyticsEventName();
        Audio528688.this.getActivityTitleForAnalytics();
        break;
      }

      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off: {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        break;

      default:
        handled = false;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Saves the scroll position and player state each time the screen leaves the front.
   */
  protected void onPause() {
    super.onPause();
    this.savePlaybackState();
    this.retainingConfig = false;
  }

  /**
   * Dialog 2 shows each info section (artist, album, year, stream data, description) only when its
   * text is non-empty, and hides its heading and rule otherwise. Dialog 3 starts the fetch;
   * because onPrepareDialog runs before each showing, each showing starts one.
   */
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2) {
      // Nothing is filled once the dialog has been dismissed or before its view exists.
      if (!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }
      TextView labelView = this.trackInfoView.findViewById(R.id.title_text);

      String labelText = this.getString(R.string.track_has_no_title);
      if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
        labelText = this.trackInfoTitle;
      }
      if (labelView != null) {
        labelView.setText(labelText);
      }

      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);

      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = this.trackInfoView.findViewById(R.id.album_text);

      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = this.trackInfoView.findViewById(R.id.year_text);

      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);

      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);

      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);

          final ScrollView trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
          if (trackInfoScrollView != null) {
            // The scroll is posted because the ScrollView has no height until the new text has
            // been laid out.
            trackInfoScrollView.post(new Runnable() {
              public final void run() {
                trackInfoScrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (dialogId == 3) {
      // With no pending track, an error task is posted instead of fetching anything.
      AudioItem track = pendingTrackItem;
      if (track == null) {
        if (mainHandler != null) {
          this.mainHandler.post(new TrackInfoErrorTask(this));
        }
      } else if (track.type.isLiveStream()) {
        // A live stream whose URL matches lastBadUrl is not fetched again. The dialog opens with
        // an empty result instead.
        if (!this.isNewLastBadUrl(track.uri)) {
          this.showTrackInfoDialog(track, AudioLoadResult.empty());
        } else {
          StreamInfoTask streamInfoTask = new StreamInfoTask(new AudioItemFetchListener(this, track));
          this.trackInfoTask = streamInfoTask;
          streamInfoTask.execute(track.uri);
        }
      } else {
        // Local tracks are read either as plain files or, for assets, through an
        // AssetFileDescriptor; both report to the same callback.
        TrackInfoReadyCallback trackInfoListener = new TrackInfoReadyCallback(this, track);
        if (!track.isAsset()) {
          FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
          trackInfoTask = fileInfoTask;
          fileInfoTask.execute(track.uri);
        } else {
          AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
          trackInfoTask = assetInfoTask;
          try {
            String trackFile = track.uri;
            // Asset paths are relative to the playlist folder when it has one. For example, folder
            // "music" and uri "a.mp3" open "music/a.mp3".
            // After a rotation the list may not be loaded again yet; its manager still holds it.
            Playlist trackPlaylist = playlist != null ? playlist : Audio528688_PlaylistManager.getCurrentPlaylist();
            String assetDir = trackPlaylist != null ? trackPlaylist.folder : null;
            if (assetDir != null && !"".equals(assetDir)) {
              trackFile = assetDir + "/" + trackFile;
            }
            assetInfoTask.execute(getAssets().openFd(trackFile));
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null) {
              mainHandler.post(new TrackInfoFallbackTask(this, track));
            }
          }
        }
      }
    }
  }

  /**
   * Ticks the shuffle and repeat submenu entries that match the current modes before the menu is
   * shown.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        int shuffleModeId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleModeId = R.id.shuffle_mode_off;
        } else {
          shuffleModeId = R.id.shuffle_mode_on;
        }

        MenuItem shuffleToggleItem = shuffleSubMenu.findItem(shuffleModeId);
        if (shuffleToggleItem != null) {
          shuffleToggleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = this.getRepeatMode();
        int repeatModeId = R.id.repeat_mode_off;

        // repeatModeId starts at the OFF entry, so a mode outside the three cases still ticks
        // "off".
        switch (repeatMode) {
          case OFF:
            repeatModeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
        }

        MenuItem repeatToggleItem = subMenu.findItem(repeatModeId);
        if (repeatToggleItem != null) {
          repeatToggleItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Coming back to a stopped screen with an expandable list: a list the manager has expanded is
   * expanded again, and a saved one is reloaded if it is less than a day old.
   */
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio528688_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume() {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the fields onCreate restores, under the same keys. The scroll offset is taken only
   * while the info dialog is showing; otherwise no scroll key is written and onCreate reads back
   * 0.
   */
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    int scrollY;
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScrollViewReference = this.trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollViewReference != null) {
        scrollY = trackInfoScrollViewReference.getScrollY();
        trackInfoScrollY = scrollY;
        savedInstanceState.putInt("TrackInfoScrollY", scrollY);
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

  /**
   * Binds the playback service once and the cache service on every start, registers the three
   * local receivers and syncs the controls. The receiver fields are null after onStop, so each
   * start registers them again.
   */
  protected void onStart() {
    IntentFilter filter;
    Intent intent;
    super.onStart();
    // The player type is refreshed from preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.bindRequested) {
      bindRequested = true;
      intent = new Intent("com.cyvolor.ajah43.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.cyvolor.ajah43.extra.PLAYER_TYPE", 0);
      this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Not guarded by a flag: onStop unbinds it on every stop, so each start binds it again.
    this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null) {
      filter = new IntentFilter("com.cyvolor.ajah43.broadcast.STATE_CHANGED");
      filter.addAction("com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cyvolor.ajah43.broadcast.POSITION_CHANGED");
      filter.addAction("com.cyvolor.ajah43.broadcast.TRACK_CHANGED");
      filter.addAction("com.cyvolor.ajah43.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cyvolor.ajah43.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      filter = new IntentFilter("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cyvolor.ajah43.Audio528688.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlayerUi();
  }

  /**
   * Mirrors onStart: saves an expandable list unless a save is already running, stops the cache
   * sync, unbinds both services, unregisters the receivers and drops cached views so they are
   * looked up again later.
   */
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio528688_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (this.bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    unbindService(cacheServiceConnection);
    cacheBound = false;
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshProgress();
  }

  /**
   * A background of -1 means none was picked, so the controls keep their background. The content
   * colour goes to applyToolbarTint, where -1 falls back to the toolbar theme.
   */
  protected void onToolbarSwatchReady(int bkgndColor, int contentColor) {
    if (bkgndColor != -1) {
      toolbarColor = bkgndColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTint(contentColor);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * The stored REPEAT_MODE name wins, with OFF when nothing is stored. valueOf throws for an
   * unknown name and never returns null, so the fallbacks run only when there are no preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Compares this list with the service's list by isSamePlaylist and ignores the playback state.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean isPlaying = false;
    if (this.audioService != null && this.playlist != null) {
      Playlist playingPlaylist = this.audioService.getPlaylist();
      isPlaying = this.playlist.isSamePlaylist(playingPlaylist);
    }
    return isPlaying;
  }


  /**
   * Only the three RingtoneManager types used by the context menu are accepted; any other type
   * throws.
   */
  private String getSoundTypeLabel(int type) {
    int labelId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return this.getString(labelId);
  }

  /**
   * True for any non-null URL that differs from the last one recorded in lastBadUrl.
   */
  private boolean isNewLastBadUrl(String trackUrl) {
    return trackUrl != null && !trackUrl.equals(lastBadUrl);
  }

  /**
   * Asks the manager to load the saved JSON list if it is no older than maxAgeMillis. The answer
   * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.cyvolor.ajah43.Audio528688.PlaylistManager.action.LOAD",
            null, this, Audio528688_PlaylistManager.class);
    loadIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME",
            "Audio528688_playlist.json");
    loadIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Seeds the manager with a list that carries the id, modes and owner but not the resource
   * arrays, then asks it to expand from the arrays and save. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.cyvolor.ajah43.Audio528688.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528688_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio528688/playlist_968321_647135_528688";
    playlistExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
    playlistExpander.shuffleMode = this.getShuffleMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.ownerClassName = this.getClass().getName();
    Audio528688_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    expandIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528688_track_files);
    expandIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528688_track_titles);
    expandIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528688_track_descriptions);
    expandIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528688_track_types);
    expandIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528688_playlist.json");
    expandIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    showRefreshProgress();
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.cyvolor.ajah43.Audio528688.PlaylistManager.action.SAVE", null, this, Audio528688_PlaylistManager.class);
    saveIntent.putExtra("com.cyvolor.ajah43.PlaylistManager.extra.FILENAME", "Audio528688_playlist.json");
    // The list is published to the manager before the save request is sent.
    Audio528688_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  // Hands the given playlist to the service, keeping the service's current track and state when it plays the same list.
  private void syncServicePlaylist(Playlist playlist) {
    // Does nothing until both the service and a list exist. When the service holds no list, the
    // new one is handed over as it is.
    if (this.audioService != null && playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // A service list with another id is left alone and the method returns without handing
        // over. A different instance with the same id is merged: the new list takes over the
        // service's current track.
        if (!servicePlaylist.isSameInstance(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the item the service is playing.
          // Otherwise the item is found again by equality, then by URI; for example, a playing URI
          // at index 3 in the old list and index 5 in the new one gives 5.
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
        // The new list also takes the service's playback state, so its rows show the real state.
        playlist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Expands the refresh action view into its progress display, or, before the menu exists, sets
   * progressPending so onCreateOptionsMenu shows it later.
   */
  private void showRefreshProgress() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressPending = false;
    } else {
      this.progressPending = true;
    }
  }

  private void hideRefreshProgress() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressPending = false;
  }

  /**
   * The label is looked up on first use; without the view the text is dropped.
   */
  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Receives a fetched result, possibly off the main thread, so the dialog work is posted to
   * mainHandler. It clears the fetch state, removes the progress dialog, fills the info fields and
   * shows dialog 2.
   */
  void showTrackInfoDialog(final AudioItem trackItem, final AudioLoadResult result) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        public final void run() {
          removeDialog(3);
          if (result == null || result == AudioLoadResult.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          } else {
            String sep = System.getProperty("line.separator");
            // A song title from the stream metadata goes two lines below the track's own title.
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = trackItem.title + sep + sep + result.getSongTitle();
            } else {
              trackInfoTitle = trackItem.title;
            }

            // Builds the stream block: online or offline from streamStatus (any nonzero counts as
            // online), then current and unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep + getString(R.string.metadata_max_listeners, result.maxListeners) + sep + getString(R.string.metadata_bitrate, result.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewLastBadUrl(trackItem.uri);
        }

      });
    }
  }

  /**
   * Small setters used by the fetch callbacks to clear state on this activity.
   */
  void clearTrackInfoTask() { trackInfoTask = null; }
  void resetTrackInfoScroll() { trackInfoScrollY = 0; }
  void clearPendingTrackInfoItem() { pendingTrackItem = null; }

  /**
   * Applies a shuffle mode to this list and to the service's list, then updates the indicator,
   * stores the mode and shows an optional toast. On SHUFFLE this list is shuffled first; the
   * service's list is shuffled again only if its order still differs, so a shared instance is not
   * shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    Playlist destPlaylist;
    AudioService service = this.audioService;
    if (service != null) {
      destPlaylist = service.getPlaylist();
    } else {
      destPlaylist = null;
    }

    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    if (destPlaylist != null) {
      destPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean reshuffle = true;
        if (this.playlist != null) {
          reshuffle = !destPlaylist.hasSameOrder(this.playlist);
        }

        if (reshuffle) {
          destPlaylist.shuffle();
        }
      }
    }

    this.updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit() writes synchronously, so getShuffleMode reads the new value at once.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      this.showToast(toastText);
    }

  }

  /**
   * Sets the repeat mode on the service and on this list, redraws the indicator and stores it
   * under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    AudioService service = this.audioService;
    if (service != null) {
      service.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      this.showToast(toastText);
    }

  }

  /**
   * requestCode is the context-menu group, and row is the list row. Both are stored so that
   * onRequestPermissionsResult can finish the job after the system dialog returns.
   * permissionRequestRow therefore holds a row index, not a sound type.
   */
  private void startSetSoundWithPermission(int requestCode, int row) {
    this.permissionRequestCode = requestCode;
    this.permissionRequestRow = row;
    // Without storage permission the user either sees the rationale dialog first or gets the
    // system request directly. The group number is used as the request code so
    // onRequestPermissionsResult can map it back to a sound type.
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                // Only the positive button goes on to the system permission request, and it keeps
                // the pending code and row for the result callback. Every other outcome clears both
                // to -1.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    Audio528688.this.permissionRequestCode = -1;
                    Audio528688.this.permissionRequestRow = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio528688.this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, Audio528688.this.permissionRequestCode);
                    break;
                  default:
                    Audio528688.this.permissionRequestCode = -1;
                    Audio528688.this.permissionRequestRow = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                Audio528688.this.permissionRequestCode = -1;
                Audio528688.this.permissionRequestRow = -1;
              }
            });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{
          "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // With storage permission already granted, the group maps straight to its RingtoneManager type
    // and the pending pair is cleared.
    switch (requestCode) {
      case 1:
        this.startSetRingtoneService(this.permissionRequestRow, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.startSetRingtoneService(this.permissionRequestRow, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.startSetRingtoneService(this.permissionRequestRow, RingtoneManager.TYPE_ALARM);
        break;
    }

    this.permissionRequestCode = -1;
    this.permissionRequestRow = -1;
  }

  /**
   * Stores the pending group and row, then explains why write-settings access is needed. OK opens
   * the system settings screen for this app with request code 50, which onActivityResult picks up;
   * any other choice clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int row) {
    this.permissionRequestCode = requestCode;
    this.permissionRequestRow = row;
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio528688.this.permissionRequestCode = -1;
                Audio528688.this.permissionRequestRow = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                settingsIntent.setData(Uri.parse("package:com.cyvolor.ajah43"));
                Audio528688.this.startActivityForResult(settingsIntent, 50);
                break;
              default:
                Audio528688.this.permissionRequestCode = -1;
                Audio528688.this.permissionRequestRow = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            Audio528688.this.permissionRequestCode = -1;
            Audio528688.this.permissionRequestRow = -1;
          }
        });
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the row has an item, the
   * item is not a live stream, and a ringtone is only set on a device with telephony. Each failed
   * check shows its own toast; only a full pass starts SetRingtoneService.
   */
  private void startSetRingtoneService(int row, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(row)) {
          item = this.playlist.getItem(row);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(
                R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }

          if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.cyvolor.ajah43.SetRingtoneService.AUDIO_FOLDER",
                    this.playlist.folder);
            ringtoneIntent.putExtra("com.cyvolor.ajah43.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(ringtoneIntent);
            return;
          }

          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
            this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Creates the list adapter, or gives the existing one the current playlist, and scrolls to the
   * row stored by savePlaybackState. Then, once both a playlist and the service exist, it runs any
   * pending autoplay.
   */
  private void refreshPlaylistView() {
    SharedPreferences prefs;
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(
              this, this, this, this.playlist, R.layout.audio_list_row_audio528688));
    } else {
      AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(this.playlist);
      }
    }

    if ((prefs = this.getPreferences(Context.MODE_PRIVATE)) != null) {
      int listPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }

    if (this.playlist == null) {
      return;
    }

    if (this.audioService == null) {
      return;
    }

    // An autoplay index starts only if the service is stopped, or paused on another list. For
    // example, index 2 with the service paused on this list starts nothing, but the index is still
    // reset to -1.
    if (this.autoPlayTrack >= 0) {
      Playlist playingPlaylist = this.audioService.getPlaylist();
      boolean isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(playingPlaylist);

      if (this.audioService.isStopped() ||
              (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
        this.playTrackAt(this.autoPlayTrack);
      }

      this.autoPlayTrack = -1;
    } else if (!this.startPlaybackPending) {
      return;
    } else {
      Playlist playingPlaylist = this.audioService.getPlaylist();
      boolean isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(playingPlaylist);

      if (this.audioService.isStopped() ||
              (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
        this.playTrackAt(0);
      }
    }

    this.startPlaybackPending = false;
  }

  /**
   * Makes a row current and asks the service to play it. The row must be valid in the adapter,
   * because an index without an item is dropped silently.
   */
  private void playTrackAt(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.cyvolor.ajah43.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the title view makes refreshPlayerUi look it up again and write the service's
      // now-playing text.
      trackTitleView = null;
      if (serviceBound) {
        refreshPlayerUi();
      } else {
        bindRequested = true;
        // If the service is not bound yet, it is bound with the play intent, and serviceConnection
        // refreshes the controls once it connects.
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Syncs the controls with the service. When the service plays this list it sets the bar maximum,
   * position, labels and play/pause state and starts the one-second updater. Otherwise it resets
   * everything to an idle "no track" state.
   */
  private void refreshPlayerUi() {
    String timeText;
    this.seekBar = this.findViewById(R.id.seekbar);
    if (this.seekBar == null) {
      return;
    }

    if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
      this.seekBar.setEnabled(true);
      if (this.audioService.isPrepared()) {
        this.seekBar.setMax(this.audioService.getDuration());
        // The service's now-playing text replaces the title only if no title view is cached yet,
        // no status text exists, or it still reads no_track, so an error message stays visible.
        if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
          this.setTrackTitleText(this.audioService.getNowPlayingText());
        }

        int currentPosition = this.audioService.getCurrentPosition();
        timeText = "0:00";
        if (currentPosition != -1) {
          this.seekBar.setProgress(currentPosition);
          timeText = TimeFormatter.format(currentPosition);
        } else {
          this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText(timeText);
        int total = this.audioService.getDuration();
        timeText = "0:00";
        if (total != -1) {
          timeText = TimeFormatter.format(total);
        }

        this.setTotalTimeText(timeText);
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000);
        }
      } else {
        this.seekBar.setProgress(0);
      }

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only when the service plays this list; progress set from
          // code is ignored.
          if (fromUser && Audio528688.this.audioService != null) {
            if (Audio528688.this.isPlayingCurrentPlaylist()) {
              Audio528688.this.audioService.seekTo(progress);
            }
            Audio528688.this.setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        public final void onStartTrackingTouch(SeekBar seekBar) {
          // intentionally empty
        }

        public final void onStopTrackingTouch(SeekBar seekBar) {
          // intentionally empty
        }
      });

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    } else {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      this.updatePlayPauseButtons(false);
      this.setCurrentTimeText("0:00");
      this.setTotalTimeText("0:00");
      this.setTrackTitleText(this.getString(R.string.no_track));
      this.stopBlinking();

      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service plays this list.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean activelyPlaying = false;
    if (playing && isPlayingCurrentPlaylist()) {
      activelyPlaying = true;
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (activelyPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (activelyPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * One Toast is reused, so a new message updates the current toast instead of queueing another.
   * Null or empty text is ignored.
   */
  private void showToast(String text) {
    if (text != null) {
      if (text.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
          return;
        }
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTrackTitleText(String text) {
    // statusText is updated even without a view, so onSaveInstanceState and the no_track checks
    // see the latest text.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Stops the blinker and makes the label visible again, since a tick may have left it hidden. It
   * does nothing until the time label has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stores in this activity's own preferences (getPreferences, not getPrefs) the first fully
   * visible row, which refreshPlaylistView scrolls back to, and the playlist's state and current
   * index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, in which case row 0 is stored.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Before API 23 this check does not exist and the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or an
   * outside touch goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; it is separate from
   * the per-activity preferences used for the scroll position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.cyvolor.ajah43.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * -1 asks for the foreground colour of the toolbar theme. inactiveTint is a dimmed version of that
   * colour, used for indicators that are off.
   */
  private void applyToolbarTint(int color) {
    // If the toolbar theme cannot be resolved, a -1 request leaves activeTint at its previous
    // value.
    if (color == -1) {
      int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        color = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarThemeId));
        activeTint = color;
      }
    } else {
      activeTint = color;
    }

    inactiveTint = activeTint;

    int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.themedContext(this, toolbarThemeId), activeTint);
    }

    // Transport buttons, title and time labels take the active tint; shuffle and repeat start
    // dimmed until their update methods apply the real mode.
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleIcon = findViewById(R.id.track_title);
    if (trackTitleIcon != null) {
      trackTitleIcon.setTextColor(activeTint);
    }

    TextView timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeTint);
    }

    ImageView prevIcon = findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextIcon = findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotalView = findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeTint);
    }
  }

  /**
   * OFF shows the plain repeat icon dimmed. ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
   * plain icon, both in the active tint. Any other value is drawn like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) {
      return;
    }

    switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * SHUFFLE changes only the tint and keeps the current drawable; SEQUENTIAL and any other value
   * set the shuffle icon and dim it.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      } else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      } else {
        shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Off the main thread, checks each cache record for the playlist's tracks against the files on
   * disk and returns whether any record changed. With the service bound it also queues waiting
   * downloads and corrects the playing, streaming and paused flags. onPostExecute redraws the list
   * when something changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio528688 activity;

    protected final Object doInBackground(Object[] values) {
      boolean changed = false;
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        boolean cacheEnabled = AutoCacheSettings.isCacheEnabled();
        boolean queueUndownloaded = AutoCacheSettings.isAutoDownloadEnabled();

        // Without the service, only the file check in the else branch runs.
        if (this.activity.audioService != null) {
          boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentTrack;
          if (playingCurrentPlaylist) {
            currentTrack = this.activity.audioService.getCurrentItem();
          } else {
            // When the service plays another list the current-track block below is skipped,
            // because it also needs playingCurrentPlaylist.
            currentTrack = AudioItem.empty();
          }
          int playlistSize = this.activity.playlist.size();
          int i = 0;

          while (i < playlistSize && !this.isCancelled()) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.isSameTrack(currentTrack);

              if (this.activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                // A record marked DOWNLOADED but not flagged as downloaded is settled by the file:
                // for example, a file that exists sets downloaded true, and a missing file resets
                // the state to NONE.
                if (!cacheItem.downloaded) {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = false;
                    // With the cache disabled, fileExists stays false, so such records count as
                    // missing.
                    if (cacheEnabled) {
                      if (this.activity.cacheService != null) {
                        if (cacheItem.fileName != null) {
                          if (cacheItem.fileName.length() > 0) {
                            File file = new File(
                                    this.activity.cacheService.getFilePath(cacheItem.fileName));
                            fileExists = file.exists();
                          }
                        }
                      }
                    }

                    if (fileExists) {
                      this.activity.cacheService.setDownloaded(uri, true);
                    } else {
                      this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                } else {
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (this.activity.cacheService != null) {
                      if (cacheItem.fileName != null) {
                        if (cacheItem.fileName.length() > 0) {
                          File file = new File(
                                  this.activity.cacheService.getFilePath(cacheItem.fileName));
                          fileExists = file.exists();
                        }
                      }
                    }
                  }

                  // A record flagged as downloaded whose file is gone is unflagged.
                  if (!fileExists) {
                    this.activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, queued downloadable tracks that are not live streams are
                // sent to download.
                if (queueUndownloaded && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.cacheService.download(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        && (!playingCurrentPlaylist || !isCurrentTrack)) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's current track is marked STREAMING, PLAYING or PAUSED to match the
              // service.
              if (playingCurrentPlaylist && isCurrentTrack) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
            ++i;
          }
        } else {
          int playlistSize = this.activity.playlist.size();

          // The loop checks isCancelled before each item, so onStop's cancel ends the scan between
          // items.
          for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (this.activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (!cacheItem.downloaded) {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (this.activity.cacheService != null) {
                      if (cacheItem.fileName != null) {
                        if (cacheItem.fileName.length() > 0) {
                          File file = new File(
                                  this.activity.cacheService.getFilePath(cacheItem.fileName));
                          fileExists = file.exists();
                        }
                      }
                    }
                  }

                  if (fileExists) {
                    this.activity.cacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                } else {
                  boolean fileExists = false;
                  if (cacheEnabled) {
                    if (this.activity.cacheService != null) {
                      if (cacheItem.fileName != null) {
                        if (cacheItem.fileName.length() > 0) {
                          File file = new File(
                                  this.activity.cacheService.getFilePath(cacheItem.fileName));
                          fileExists = file.exists();
                        }
                      }
                    }
                  }

                  if (!fileExists) {
                    this.activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }

      }

      return new Boolean(changed);
    }

    protected final void onCancelled() {

    }

    /**
     * The list is redrawn only for a run that changed something and was not cancelled.
     */
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean) result).booleanValue();
      if (!this.isCancelled() && changed) {
        if (this.activity.recyclerView != null) {
          RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        }
      }
    }
  }

}
