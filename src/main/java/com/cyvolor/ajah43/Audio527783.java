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
 * A screen that shows its playlist and, from a row's context menu, the track info: the tags of an
 * asset or file, or the status of a live stream. It plays nothing.
 */
public class Audio527783 extends AndromoActivity implements AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /** The extras of the playlist manager; its actions and broadcasts start with its getPrefix(). */
  private static final String EXTRA = "com.example.ajah43.PlaylistManager.extra.";
  private static final String PLAYLIST_ID = "Audio527783/playlist_968321_647135_527783";
  private static final String PLAYLIST_FILE = "Audio527783_playlist.json";
  private RecyclerView recyclerView;
  /** Created with the activity, so dialog work is posted to the thread that builds it. */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  private boolean playlistExpandable;
  private View trackInfoView;
  // What dialog 2 shows: the row's name with the tag title (or the stream's song) under it, the
  // artist and album tags, the stream status (comment) and the row's description (path).
  String infoName;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoComment;
  String infoPath;
  int infoScrollY;
  boolean infoReady;
  AudioItem pendingItem;
  InfoTask infoTask;
  /** The last stream URL whose status page could not be had; it is not asked again. */
  volatile String lastBadUrl;

  // The tag helpers TrackInfoCallback and TrackInfoFallbackTask reach the screen through these.
  /** The lookup has ended. */
  void clearTrackInfoTask() {
    infoTask = null;
  }

  /** New info opens scrolled to the top. */
  void resetTrackInfoScroll() {
    infoScrollY = 0;
  }

  /** No row waits for its info any more. */
  void clearPendingTrackInfoItem() {
    pendingItem = null;
  }

  /** This screen plays nothing, so a tap on a row does nothing. */
  @Override
  public final void onRowClick(int position) {
  }

  @Override
  public final void onRowContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Group 6 is track info; the item id carries the row for onContextItemSelected.
      menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String prefix = Audio527783_PlaylistManager.getPrefix();
      if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
        Playlist loaded = Audio527783_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio527783.this.playlist = loaded;
          Audio527783.this.refreshPlaylistView();
          // Only a loaded list is saved back here. After an expand the manager saves by itself,
          // because expandPlaylist asks for SAVE_AFTER_EXPANDING.
          Audio527783.this.savePlaylist();
        }
      } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        // If no saved list could be loaded, it is rebuilt from resources by expanding.
        Audio527783.this.expandPlaylist();
      } else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        Playlist expanded = Audio527783_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Audio527783.this.playlist = expanded;
          Audio527783.this.refreshPlaylistView();
        }
      }
    }
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio527783_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isParentReachable() {
    return Audio527783.parentChecker.isReachable(this, "material");
  }

  /** The item id is the row set in onRowContextMenu. */
  public boolean onContextItemSelected(MenuItem item) {
    int listIndex = item.getItemId();
    if (item.getGroupId() != 6 || listIndex == -1)
      return super.onContextItemSelected(item);
    if (playlist != null) {
      AudioItem track = playlist.getItem(listIndex);
      if (track != null) {
        // The item is stored for onPrepareDialog, which runs the lookup when dialog 3 opens.
        pendingItem = track;
        this.showDialog(3);
      }
    }
    return true;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio527783_activity_title);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    if (savedInstanceState != null) {
      infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      infoName = savedInstanceState.getString("InfoName");
      infoTitle = savedInstanceState.getString("InfoTitle");
      infoArtist = savedInstanceState.getString("InfoArtist");
      infoAlbum = savedInstanceState.getString("InfoAlbum");
      infoComment = savedInstanceState.getString("InfoComment");
      infoPath = savedInstanceState.getString("InfoPath");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // While the manager is already loading, no second load starts.
    if (!Audio527783_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio527783_track_types, R.array.Audio527783_track_files);
      if (playlistExpandable) {
        // A saved list up to one day old (86,400,000 ms) is taken; while track info is showing or
        // pending, any saved list (0), so the rows stay the ones the info is about.
        loadPlaylistWithMaxAge(!infoReady && pendingItem == null ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A list that cannot be expanded is built straight from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander = expander.fromResources(this, R.array.Audio527783_track_files, R.array.Audio527783_track_titles,
                R.array.Audio527783_track_descriptions, R.array.Audio527783_track_types);
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.ownerClassName = this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else if (savedInstanceState == null) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio527783_track_types, R.array.Audio527783_track_files);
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
                Audio527783.this.infoReady = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                Audio527783.this.infoReady = false;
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
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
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
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    super.onDestroy();
  }

  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2) {
      // The view is inflated in onCreateDialog. Without it, or when the dialog was closed, there
      // is nothing to fill in.
      if (!this.infoReady || this.trackInfoView == null) {
        return;
      }
      String title = infoName != null && infoName.length() > 0 ? infoName : getString(R.string.track_has_no_title);
      // The tag title (or the stream's song) follows after a blank line when it says something else.
      if (infoTitle != null && infoTitle.length() > 0 && !infoTitle.equals(infoName)) {
        String sep = System.getProperty("line.separator");
        title = title + sep + sep + infoTitle;
      }
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
      showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
      showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
      // This screen's tag lookup reads no year.
      showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
      showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
      showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoPath);
      final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
      // Posted, because the ScrollView has no height until the new text has been laid out.
      scrollView.post(new Runnable() {
        public final void run() {
          scrollView.scrollTo(0, infoScrollY);
        }
      });
    } else if (dialogId == 3) {
      // Preparing the progress dialog is what starts the lookup, so every showDialog(3) begins a
      // new one.
      AudioItem track = pendingItem;
      if (track == null) {
        handler.post(new TrackInfoErrorTask(this));
      } else if (track.type.isLiveStream()) {
        // A live stream whose URL matches lastBadUrl is not asked again. The dialog opens with
        // an empty result instead.
        if (track.uri == null || track.uri.equals(lastBadUrl)) {
          showStreamInfo(track, AudioLoadResult.empty());
        } else {
          StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(this, track));
          infoTask = streamInfoTask;
          streamInfoTask.execute(track.uri);
        }
      } else {
        TrackInfoCallback tagsCallback = new TrackInfoCallback(this, track);
        if (!track.isAsset()) {
          FileInfoTask fileInfoTask = new FileInfoTask(tagsCallback);
          infoTask = fileInfoTask;
          fileInfoTask.execute(track.uri);
        } else {
          AssetInfoTask assetInfoTask = new AssetInfoTask(tagsCallback);
          infoTask = assetInfoTask;
          try {
            // Asset paths are relative to the playlist folder. After a rotation the list may not be
            // loaded again yet; its manager still holds it.
            Playlist trackPlaylist = playlist != null ? playlist : Audio527783_PlaylistManager.getCurrentPlaylist();
            String assetDir = trackPlaylist != null ? trackPlaylist.folder : null;
            String trackFile = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + track.uri : track.uri;
            assetInfoTask.execute(getAssets().openFd(trackFile));
          } catch (IOException e) {
            infoTask = null;
            pendingItem = null;
            handler.post(new TrackInfoFallbackTask(this, track));
          }
        }
      }
    }
  }

  /** These keys must match the ones onCreate reads. */
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", infoReady);
    // The dialog's scroll offset is read only while it shows; otherwise the last one is saved.
    if (infoReady && trackInfoView != null) {
      infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
    }
    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
    savedInstanceState.putString("InfoName", infoName);
    savedInstanceState.putString("InfoTitle", infoTitle);
    savedInstanceState.putString("InfoArtist", infoArtist);
    savedInstanceState.putString("InfoAlbum", infoAlbum);
    savedInstanceState.putString("InfoComment", infoComment);
    savedInstanceState.putString("InfoPath", infoPath);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  }

  protected void onStart() {
    super.onStart();
    // The receiver is registered once per start and set back to null in onStop.
    if (playlistReceiver == null) {
      String prefix = Audio527783_PlaylistManager.getPrefix();
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  protected void onStop() {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving it.
    if (playlistExpandable && !Audio527783_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /** maxAgeMillis goes to the playlist manager; 0 takes a saved list of any age. */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent loadIntent = new Intent(Audio527783_PlaylistManager.getPrefix() + "action.LOAD", null, this, Audio527783_PlaylistManager.class);
    loadIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
    loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The manager's current playlist is set to an empty list with this id before the expand request
   * goes out; the manager expands the arrays into it and PLAYLIST_EXPANDED reads it back.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(Audio527783_PlaylistManager.getPrefix() + "action.EXPAND", null, this.getApplicationContext(), Audio527783_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = PLAYLIST_ID;
    playlistExpander.syncMode = Playlist.SyncMode.AUTOMATIC;
    playlistExpander.ownerClassName = this.getClass().getName();
    Audio527783_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio527783_track_files);
    expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio527783_track_titles);
    expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio527783_track_descriptions);
    expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio527783_track_types);
    expandIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
    expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
  }

  /** The list is published to the manager first, since the save request carries only the file name. */
  private void savePlaylist() {
    Intent saveIntent = new Intent(Audio527783_PlaylistManager.getPrefix() + "action.SAVE", null, this, Audio527783_PlaylistManager.class);
    saveIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
    Audio527783_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /**
   * Clears the pending lookup, then fills dialog 2 on the handler's thread: the stream's song and
   * its five status lines, or neither for a null or empty result.
   */
  void showStreamInfo(final AudioItem trackItem, final AudioLoadResult result) {
    this.infoTask = null;
    this.pendingItem = null;
    handler.post(new Runnable() {
      public final void run() {
        removeDialog(3);
        infoName = trackItem.title;
        infoTitle = "";
        infoComment = "";
        if (result != null && result != AudioLoadResult.empty()) {
          String sep = System.getProperty("line.separator");
          infoTitle = result.getSongTitle();
          // Online or offline (streamStatus 0 means offline), current and unique listeners, peak,
          // maximum and bitrate.
          infoComment = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep + getString(R.string.metadata_max_listeners, result.maxListeners) + sep + getString(R.string.metadata_bitrate, result.bitrate);
        }
        infoArtist = "";
        infoAlbum = "";
        infoPath = trackItem.description;
        infoScrollY = 0;
        // The flag is set before showDialog(2), because onPrepareDialog returns early when it is
        // false.
        infoReady = true;
        showDialog(2);
      }
    });
  }

  /** Shows a section of dialog 2 (heading, line and text) with its value, or hides it when empty. */
  private void showSection(int headingId, int lineId, int textId, String value) {
    int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView text = trackInfoView.findViewById(textId);
    text.setText(value);
    text.setVisibility(visibility);
  }

  private void refreshPlaylistView() {
    // The adapter is created once. Later refreshes only swap its playlist.
    if (this.recyclerView.getAdapter() == null) {
      // This screen has no download cache.
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio527783);
      adapter.cacheEntries = false;
      this.recyclerView.setAdapter(adapter);
    } else {
      ((AudioListAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
    }
  }

  static final class StreamInfoCallback implements StreamInfoTask.ItemCallback {
    StreamInfoCallback(Audio527783 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
      owner.showStreamInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
      // Only these two codes keep the URI. Other error codes are dropped silently.
      if (code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_UNPARSABLE) owner.lastBadUrl = uri;
    }

    final Audio527783 owner;
    final AudioItem item;
  }

  static final class TrackInfoCallback implements InfoCallback {
    TrackInfoCallback(Audio527783 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first. Dialog 2 is shown only after every info field is filled and
      // infoReady is set.
      owner.removeDialog(3);
      owner.clearTrackInfoTask();
      owner.infoName = item.title;
      if (info != null) {
        owner.infoTitle = info.title;
        owner.infoArtist = info.artist;
        owner.infoAlbum = info.album;
      } else {
        // Null info blanks the tags so values from an earlier track are not shown.
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
      }
      owner.infoComment = "";
      owner.infoPath = item.description;
      owner.resetTrackInfoScroll();
      owner.infoReady = true;
      owner.clearPendingTrackInfoItem();
      owner.showDialog(2);
    }

    final Audio527783 owner;
    final AudioItem item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's name and path. Every tag field is blank.
   */
  static final class TrackInfoFallbackTask implements Runnable {
    TrackInfoFallbackTask(Audio527783 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.clearTrackInfoTask();
      owner.clearPendingTrackInfoItem();
      owner.infoName = item.title;
      owner.infoTitle = "";
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoComment = "";
      owner.infoPath = item.description;
      owner.resetTrackInfoScroll();
      owner.infoReady = true;
      owner.showDialog(2);
    }

    final Audio527783 owner;
    final AudioItem item;
  }

  static final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Audio527783 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      // Closes dialog 3 and shows a long toast.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio527783 owner;
  }
}
