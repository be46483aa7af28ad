package com.cyvolor.ajah43;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist on a MediaPlayer. The screens bind to it (action START, which
 * needs no handling) to query it, and send their commands with startService, so playback goes on
 * after they unbind. Every change reaches them as a local broadcast with category DEFAULT.
 */
public class AudioService extends Service {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String TAG = "AudioService";
  private static final String ACTION_PLAY = "com.cyvolor.ajah43.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.cyvolor.ajah43.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.cyvolor.ajah43.audio.action.STOP";
  private static final String ACTION_PREVIOUS = "com.cyvolor.ajah43.audio.action.PREVIOUS";
  private static final String ACTION_NEXT = "com.cyvolor.ajah43.audio.action.NEXT";
  private static final String EXTRA_TRACK_INDEX = "com.cyvolor.ajah43.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.cyvolor.ajah43.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.cyvolor.ajah43.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyvolor.ajah43.extra.PLAYLIST_LOAD_INTENT";
  private static final String BROADCAST_STATE_CHANGED = "com.cyvolor.ajah43.broadcast.STATE_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.cyvolor.ajah43.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyvolor.ajah43.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.cyvolor.ajah43.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.cyvolor.ajah43.broadcast.ERROR";
  private static final String EXTRA_STATE = "com.cyvolor.ajah43.extra.STATE";
  private static final String EXTRA_SEEK_POSITION = "com.cyvolor.ajah43.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.cyvolor.ajah43.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.cyvolor.ajah43.extra.ERROR_MESSAGE";
  private static final long POSITION_PERIOD_MILLIS = 500;

  /** The running service, for the playlist managers' hooks; null when none runs. */
  private static volatile AudioService instance;

  /** The start position the screens reset to 0 with each command; tracks start at the beginning. */
  public int startPosition;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private MediaPlayer player;
  private boolean prepared;
  /** The current track plays from the network. */
  private boolean streaming;
  private PlaybackState state = PlaybackState.Stopped;
  private Playlist playlist;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  // A PLAY for a playlist the service does not hold waits for the list's manager to load it.
  private boolean autoResume;
  private String wantedPlaylistId;
  private int wantedIndex;

  private final Runnable positionTicker = new Runnable() {
    public void run() {
      sendPosition(getCurrentPosition());
      handler.postDelayed(this, POSITION_PERIOD_MILLIS);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      onPlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      if (state == PlaybackState.Playing) {
        player.pause();
      }
      if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
        setState(PlaybackState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null && playlist.previous()) {
        startTrack();
      }
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        startTrack();
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    instance = null;
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    super.onDestroy();
  }

  /**
   * Plays TRACK_INDEX of the playlist. A PLAY naming another PLAYLIST_ID (the autoplay of a
   * finished download, the service may just have been created) fires PLAYLIST_LOAD_INTENT; the
   * manager then hands the loaded list to onPlaylistLoaded, which plays the track.
   */
  private void onPlay(Intent intent) {
    int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
      play(index);
      return;
    }
    autoResume = true;
    wantedPlaylistId = playlistId;
    wantedIndex = index;
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    if (loadIntent != null) {
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        Log.w(TAG, "playlist load intent cancelled", e);
      }
    }
  }

  /** Makes index current and plays it; the track already there resumes when paused or goes on. */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    playlist.setCurrentIndex(index);
    if (player != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
      if (state == PlaybackState.Paused) {
        if (prepared) {
          player.start();
          setState(PlaybackState.Playing);
        } else {
          setState(PlaybackState.Preparing);
        }
      }
      return;
    }
    startTrack();
  }

  /** Prepares the playlist's current item from the beginning on a new player. */
  @SuppressWarnings("deprecation")
  private void startTrack() {
    AudioItem item = playlist.getCurrentItem();
    if (item == null) {
      return;
    }
    releasePlayer();
    currentItem = item;
    streaming = false;
    nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
    MediaPlayer mediaPlayer = new MediaPlayer();
    player = mediaPlayer;
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnPreparedListener(this::onPrepared);
    mediaPlayer.setOnCompletionListener(mp -> onCompletion());
    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
      fail();
      return true;
    });
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      } else {
        String source = source(item);
        streaming = source.equals(item.uri);
        mediaPlayer.setDataSource(source);
      }
      mediaPlayer.prepareAsync();
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "cannot play " + item.uri, e);
      fail();
      return;
    }
    setState(PlaybackState.Preparing);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
  }

  private void onPrepared(MediaPlayer mediaPlayer) {
    prepared = true;
    // A pause that came while preparing keeps the track paused.
    if (state == PlaybackState.Preparing) {
      mediaPlayer.start();
      setState(PlaybackState.Playing);
    }
  }

  /** The playlist picks the next track by its repeat and shuffle modes; at the end playback stops. */
  private void onCompletion() {
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      startTrack();
    } else {
      stop();
    }
  }

  /** Stops with an ERROR broadcast; it follows the Stopped one, so the screen keeps the message. */
  private void fail() {
    String message = getString(R.string.unable_to_play, nowPlayingText);
    stop();
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    nowPlayingText = "";
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  /** Records the state (also in the playlist), sends it, and sends the position while playing. */
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    handler.removeCallbacks(positionTicker);
    if (newState == PlaybackState.Playing) {
      handler.post(positionTicker);
    }
    broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal()));
  }

  private void sendPosition(int position) {
    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A list a manager has just loaded or expanded, on the main thread: the list a PLAY waits for is
   * played; a new copy of the list the service holds replaces it and keeps the current track on
   * (a copy without that track is left alone, and so is the empty list an expansion starts from).
   */
  private void adopt(Playlist list) {
    if (list.size() == 0) {
      return;
    }
    if (autoResume && list.id != null && list.id.equals(wantedPlaylistId)) {
      autoResume = false;
      playlist = list;
      play(wantedIndex);
    } else if (list.isSamePlaylist(playlist) && !list.isSameInstance(playlist)) {
      if (currentItem != null) {
        int index = list.indexOfUri(currentItem.uri);
        if (index == -1) {
          return;
        }
        list.setCurrentIndex(index);
      }
      list.playbackState = state;
      playlist = list;
    }
  }

  /** Hands the list to the running service, if any, on its main thread; callable from any thread. */
  private static void adoptLater(final Playlist list) {
    final AudioService service = instance;
    if (service != null && list != null) {
      service.handler.post(() -> {
        if (instance == service) {
          service.adopt(list);
        }
      });
    }
  }

  /** Called by a playlist manager's worker thread with the list it has just loaded. */
  public static void onPlaylistLoaded(Playlist playlist) {
    adoptLater(playlist);
  }

  /** Called by a playlist manager's worker thread with the list it has just expanded. */
  public static void onPlaylistExpanded(Playlist playlist) {
    adoptLater(playlist);
  }

  public PlaybackState getState() {
    return state;
  }

  /** A track is loaded in the player, so its position and duration are known. */
  public boolean isPrepared() {
    return prepared;
  }

  /** The current track's title, or its uri when it has none; "" when stopped. */
  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** In ms, -1 when no track is prepared. */
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** In ms, -1 when no track is prepared. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** The current track plays from the network, not from the download cache. */
  public boolean isStreaming() {
    return currentItem != null && streaming;
  }

  /** Where a remote track plays from: its file once the download cache holds it, else its uri. */
  private static String source(AudioItem item) {
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    return cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : item.uri;
  }

  public void seekTo(int millis) {
    if (prepared) {
      player.seekTo(millis);
      sendPosition(millis);
    }
  }

  /** May be null. */
  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** The track in the player, null when stopped. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /** Whether a PLAY waiting for its playlist may still start it; false cancels the wait. */
  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }
}
