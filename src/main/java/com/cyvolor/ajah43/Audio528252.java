package com.cyvolor.ajah43;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows its playlist, which its playlist manager builds from the Audio528252_track_* arrays, saves
 * and loads again, and the track info of a row (row context menu). It plays nothing. The lookups'
 * results come back through StreamInfoCallback (stream status) and TrackInfoCallback (tags);
 * TrackInfoFallbackTask and TrackInfoErrorTask end a lookup that could not run.
 */
public class Audio528252 extends AndromoActivity implements AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  // Dialog work of the lookups is posted through it.
  private final Handler mainHandler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  AudioItem pendingTrackItem;
  InfoTask trackInfoTask;
  volatile String lastBadUrl;

  public Audio528252() {
    super();
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.audioapp.Audio528252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved list young enough, the list is built again from the arrays.
        Audio528252.this.expandPlaylist();
        return;
      }
      Playlist playlist = Audio528252_PlaylistManager.getCurrentPlaylist();
      if (playlist == null) {
        return;
      }
      Audio528252.this.playlist = playlist;
      Audio528252.this.refreshPlaylistView();
      // Only a loaded list is saved back here. After an expand the manager saves by itself,
      // because expandPlaylist asks for SAVE_AFTER_EXPANDING.
      if ("com.example.audioapp.Audio528252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Audio528252.this.savePlaylist();
      }
    }
  }

  /** Rows are not played on this screen: a tap does nothing, a long press opens the row's menu. */
  @Override
  public final void onRowClick(int position) {
  }

  @Override
  public final void onRowContextMenu(ContextMenu menu, int position) {
    AudioItem item = playlist != null ? playlist.getItem(position) : null;
    if (item == null)
      return;
    menu.setHeaderTitle(item.title);
    // Group 6 is track info. The item id carries the row for onContextItemSelected.
    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
  }

  public boolean onContextItemSelected(MenuItem item) {
    AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
    if (item.getGroupId() != 6 || track == null)
      return super.onContextItemSelected(item);
    // The item is stored for onPrepareDialog, which runs the lookup when dialog 3 opens.
    pendingTrackItem = track;
    showDialog(3);
    return true;
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio528252_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isParentReachable() {
    return Audio528252.parentChecker.isReachable(this, "material");
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio528252_activity_title);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    }
    // While the manager is already loading, no second load starts: its broadcast brings the list.
    if (!Audio528252_PlaylistManager.isLoading(this)) {
      // A freshly opened screen accepts a saved list up to one day old (86,400,000 ms). While a
      // track-info dialog is showing or its lookup pending, any saved list will do (0).
      loadPlaylistWithMaxAge(!showingTrackInfo && pendingTrackItem == null ? DateUtils.DAY_IN_MILLIS : 0L);
    }
  }

  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // Both OK and cancel clear the flag so the dialog is not restored after a
              // configuration change.
              public final void onClick(DialogInterface dialog, int which) {
                Audio528252.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                Audio528252.this.showingTrackInfo = false;
              }
            })
            .create();
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          // Cancelling only has an effect while a lookup runs. removeDialog discards the cached
          // dialog, so a later showDialog(3) builds and prepares it fresh.
          public final void onCancel(DialogInterface dialog) {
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

  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    super.onDestroy();
  }

  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2) {
      // The view is inflated in onCreateDialog. Without it, or when the dialog was closed, there
      // is nothing to fill in.
      if (!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }
      TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
      titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
      showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
      showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
      showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
      showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
      final ScrollView trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
      // The scroll is posted because the ScrollView has no height until the new text has been
      // laid out.
      trackInfoScrollView.post(new Runnable() {
        public final void run() {
          trackInfoScrollView.scrollTo(0, trackInfoScrollY);
        }
      });
    } else if (dialogId == 3) {
      // Dialog 3 is the progress dialog. Preparing it is what starts the lookup, so every
      // showDialog(3) begins a new one.
      AudioItem track = pendingTrackItem;
      if (track == null) {
        mainHandler.post(new TrackInfoErrorTask(this));
      } else if (track.type.isLiveStream()) {
        // A live stream whose URL matches lastBadUrl is not fetched again. The dialog opens with
        // an empty result instead.
        if (!isNewLastBadUrl(track.uri)) {
          showTrackInfo(track, AudioLoadResult.empty());
        } else {
          StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(this, track));
          trackInfoTask = streamInfoTask;
          streamInfoTask.execute(track.uri);
        }
      } else {
        InfoCallback trackInfoListener = new TrackInfoCallback(this, track);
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
            Playlist trackPlaylist = playlist != null ? playlist : Audio528252_PlaylistManager.getCurrentPlaylist();
            String assetDir = trackPlaylist != null ? trackPlaylist.folder : null;
            if (assetDir != null && !"".equals(assetDir)) {
              trackFile = assetDir + "/" + trackFile;
            }
            assetInfoTask.execute(getAssets().openFd(trackFile));
          } catch (IOException e) {
            trackInfoTask = null;
            pendingTrackItem = null;
            mainHandler.post(new TrackInfoFallbackTask(this, track));
          }
        }
      }
    }
  }

  /**
   * These keys must match the ones onCreate reads. "LastBad7Html" is spelled the same way in both
   * places.
   */
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is read only while the dialog is showing. Otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
    }
    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
  }

  protected void onStart() {
    super.onStart();
    // Registered at most once per start and set back to null in onStop.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.audioapp.Audio528252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.example.audioapp.Audio528252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.example.audioapp.Audio528252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  protected void onStop() {
    super.onStop();
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      playlistReceiver = null;
    }
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * True for any non-null URL that differs from the last one recorded in lastBadUrl.
   */
  private boolean isNewLastBadUrl(String trackUrl) {
    return trackUrl != null && !trackUrl.equals(lastBadUrl);
  }

  /**
   * maxAgeMillis is passed through to the playlist manager. onCreate sends 86400000 (24 × 60 × 60
   * × 1000, one day) or 0.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.example.audioapp.Audio528252.PlaylistManager.action.LOAD",
            null, this, Audio528252_PlaylistManager.class);
    loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio528252_playlist.json");
    loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The manager's playlist is set to an empty list with this id, the asset folder of its m3u
   * entries, before the expand request goes out. PLAYLIST_EXPANDED later reads the manager's
   * playlist back.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.example.audioapp.Audio528252.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528252_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio528252/playlist_968321_647135_528252";
    Audio528252_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528252_track_files);
    expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528252_track_titles);
    expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528252_track_descriptions);
    expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528252_track_types);
    expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio528252_playlist.json");
    expandIntent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
  }

  /**
   * The list must be published to the manager before the save request starts, since the request
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.example.audioapp.Audio528252.PlaylistManager.action.SAVE", null, this, Audio528252_PlaylistManager.class);
    saveIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio528252_playlist.json");
    Audio528252_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /** The adapter is created once. Later refreshes only swap its playlist. */
  private void refreshPlaylistView() {
    AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
    if (listAdapter == null) {
      // This screen has no download cache.
      listAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528252);
      listAdapter.cacheEntries = false;
      this.recyclerView.setAdapter(listAdapter);
    } else {
      listAdapter.setPlaylist(this.playlist);
    }
  }

  /** A section of dialog 2 (heading, divider line and text) shows its value, or hides when empty. */
  private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
    int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
    this.trackInfoView.findViewById(headingId).setVisibility(visibility);
    this.trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView text = this.trackInfoView.findViewById(textId);
    text.setText(value);
    text.setVisibility(visibility);
  }

  /**
   * StreamInfoCallback hands the stream's status here, or AudioLoadResult.empty() after a failure.
   * Clears the pending lookup, then builds the dialog text on the handler's thread. An empty
   * result leaves the stream section blank.
   */
  private void showTrackInfo(final AudioItem trackItem, final AudioLoadResult result) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    mainHandler.post(new Runnable() {
      public final void run() {
        removeDialog(3);
        if (result == AudioLoadResult.empty()) {
          trackInfoTitle = trackItem.title;
          trackInfoShoutcast = "";
        } else {
          String sep = System.getProperty("line.separator");
          // With a song title the dialog title becomes the track title, two line separators,
          // then the song. For example, track "T" and song "S" give "T", a blank line, then "S".
          if (result.getSongTitle().length() > 0) {
            trackInfoTitle = trackItem.title + sep + sep + result.getSongTitle();
          } else {
            trackInfoTitle = trackItem.title;
          }
          // The stream block has five lines: online or offline (streamStatus 0 means offline),
          // current and unique listeners, peak, maximum and bitrate.
          trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep + getString(R.string.metadata_max_listeners, result.maxListeners) + sep + getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
        trackInfoScrollY = 0;
        // The flag is set before showDialog(2), because onPrepareDialog returns early when it is
        // false.
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }

  // The hooks TrackInfoCallback and TrackInfoFallbackTask call while they fill in the tags: the
  // lookup has ended, new info opens scrolled to the top, and no track waits for its info any more.
  void clearTrackInfoTask() { trackInfoTask = null; }
  void resetTrackInfoScroll() { trackInfoScrollY = 0; }
  void clearPendingTrackInfoItem() { pendingTrackItem = null; }

  static final class StreamInfoCallback implements StreamInfoTask.ItemCallback {
    final Audio528252 owner;
    final AudioItem item;

    StreamInfoCallback(Audio528252 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
      owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
      // Only these two error codes keep the stream URI in lastBadUrl. Any other failure is
      // ignored.
      if (code != StreamInfoTask.ERROR_NO_STATUS_PAGE && code != StreamInfoTask.ERROR_UNPARSABLE)
        return;
      owner.lastBadUrl = uri;
    }
  }

  static final class TrackInfoCallback implements InfoCallback {
    final Audio528252 owner;
    final AudioItem item;

    TrackInfoCallback(Audio528252 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Closes dialog 3 and clears old values before filling new ones. A null info blanks
      // artist, album and year so the previous track's details never show. Dialog 2 opens only
      // after the views are updated.
      owner.removeDialog(3);
      owner.clearTrackInfoTask();
      owner.trackInfoTitle = item.title;
      if (info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.clearPendingTrackInfoItem();
      owner.showDialog(2);
    }
  }

  static final class TrackInfoFallbackTask implements Runnable {
    final Audio528252 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio528252 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      // Shows dialog 2 with only the item's title and description. Artist, album, year and
      // shoutcast are always blank on this path.
      owner.removeDialog(3);
      owner.clearTrackInfoTask();
      owner.clearPendingTrackInfoItem();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }

  static final class TrackInfoErrorTask implements Runnable {
    final Audio528252 owner;

    TrackInfoErrorTask(Audio528252 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      // Closes dialog 3 and shows a long toast instead of the info dialog.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
