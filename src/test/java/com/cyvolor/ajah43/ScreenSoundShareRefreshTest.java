/*
 * Launches each player screen fresh before every test and drives the row context menu for
 * ringtone, notification and alarm sounds and sharing, the toolbar share and refresh items, and
 * stop and restart cycles. Permissions and external storage are set per test through Robolectric
 * shadows. A minimal MediaStoreProvider registered under MediaStore.AUTHORITY records each
 * inserted track, so a test can find the row that RingtoneManager's stored default uri points at.
 * Playlist tests watch the screen's playlist manager through host.playlistEvents and, through
 * restartAfter, edit the saved playlist json between a stop and a restart.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound; sharing; refreshing the playlist; restarting the screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenSoundShareRefreshTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    // Each screen name becomes one run, passed to the constructor.
    return AppHost.parameters(AppHost.PLAYER_SCREENS);
  }

  /** Row context-menu groups: ringtone, (2 notification sound,) alarm sound, share; the sound types groups 1 to 3 set. */
  private static final int RINGTONE = 1, ALARM = 3, SHARE = 4;
  /**
   * Indexed by group - 1: group 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM.
   */
  private static final int[] SOUND_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

  private final String screen;
  private final AppHost host = new AppHost();
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ScreenSoundShareRefreshTest(String screen) {
    this.screen = screen;
  }

  @Before
  public void launch() {
    controller = host.launch(AppHost.screenClass(screen));
    activity = controller.get();
  }

  @Test
  public void soundEntriesFirstAskToModifySystemSettings() {
    // With no settings permission granted, each of groups 1 to 3 must show the request dialog; its
    // positive button opens the system's write-settings screen for this package, expecting a
    // result.
    for (int group = RINGTONE; group <= ALARM; group++) {
      AppHost.selectContextItem(activity, host.row(screen, "asset"), group);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.settle();
      ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    }
  }

  @Test
  public void grantingModifySystemSettingsGoesOnToSetTheSound() {
    // Creates the provider and registers it for the media store authority, so inserts made by the
    // screen land in its rows.
    MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    int row = host.row(screen, "asset");
    AppHost.selectContextItem(activity, row, RINGTONE);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    // The permission is granted only after the settings screen was opened, and the result comes
    // back as cancelled; the ringtone is still expected to be set.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    host.settle();
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    // Provider ids count from 1 in insert order, so id 1 maps to rows.get(0).
    assertEquals(host.array(screen, "track_titles")[row], media.rows.get((int) ContentUris.parseId(sound) - 1).getAsString(MediaStore.MediaColumns.TITLE));
  }

  @Test
  public void soundEntriesSetTheTrackAsDefaultSoundOfTheirType() {
    MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    // With both permissions granted no dialog appears, and each group sets the track as default
    // for its own type.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    int row = host.row(screen, "asset");
    for (int group = RINGTONE; group <= ALARM; group++) {
      AppHost.selectContextItem(activity, row, group);
      host.settle();
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, SOUND_TYPES[group - 1]);
      ContentValues track = media.rows.get((int) ContentUris.parseId(sound) - 1);
      assertEquals(host.array(screen, "track_titles")[row], track.getAsString(MediaStore.MediaColumns.TITLE));
      // The row's DATA path must name a non-empty file.
      assertTrue(new File(track.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
    }
  }

  @Test
  public void aLiveStreamOrMissingStorageEndsInAToast() {
    // Storage is not yet mounted here, so the alarm entry on an asset row ends in the no-storage
    // toast.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppHost.selectContextItem(activity, host.row(screen, "asset"), ALARM);
    assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Once storage is mounted, the ringtone entry on a stream row ends in the live-stream toast
    // instead.
    AppHost.selectContextItem(activity, host.row(screen, "stream"), RINGTONE);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareFromARowOrTheMenuSendsListeningToTheTrack() {
    int row = host.row(screen, "asset");
    String expected = app.getString(R.string.listening_to, host.array(screen, "track_titles")[row]);
    AppHost.selectContextItem(activity, row, SHARE);
    Intent fromRow = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, fromRow.getAction());
    assertEquals(expected, fromRow.getStringExtra(Intent.EXTRA_TEXT));
    // Tapping the row first makes it current, so the menu's share names the same track.
    host.clickRow(activity, row);
    shadowOf(activity).clickMenuItem(R.id.share);
    Intent fromMenu = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, fromMenu.getAction());
    assertEquals(expected, fromMenu.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsAgainShowingProgressUntilExpandedOrFailed() {
    List<String> events = host.playlistEvents(screen);
    // The item is taken from the toolbar's menu so its action view state can be checked.
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // While refreshing, the item's action view stays expanded; after settling, one
    // PLAYLIST_EXPANDED event must have arrived and the view collapsed.
    assertTrue(refresh.isActionViewExpanded());
    host.settle();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), events);
    assertFalse(refresh.isActionViewExpanded());

    shadowOf(activity).clickMenuItem(R.id.refresh);
    // The manager's names: its action prefix, and its extras' prefix without the screen's name.
    String prefix = AppHost.playlistPrefix(screen);
    Intent error = new Intent(prefix + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
    // sendBroadcastSync delivers on this thread at once, so the check right after sees the
    // collapse without settling.
    LocalBroadcastManager.getInstance(app).sendBroadcastSync(error.putExtra(prefix.replace(screen + ".", "") + "extra.STATUS", "ERROR_EXPANDING"));
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aRefreshEndingAfterTheScreenStoppedStillHandsThePlayerTheExpandedList() throws Throwable {
    // An older save holding the first track alone, which the screen loads and plays.
    restartAfter(() -> {
      // While stopped, the saved list is replaced by one built from only the first entry of each
      // array, keeping the saved id.
      Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
      saved.load(app, screen + "_playlist.json");
      Playlist older = new Playlist.PlaylistExpander(saved.toPlaylist(app).id, null).expand(first("track_files"),
          first("track_titles"), first("track_descriptions"), first("track_types")).build();
      new Playlist.PlaylistLoader(older).save(app, screen + "_playlist.json");
    });
    host.clickRow(activity, 0);
    AudioService player = host.service(AudioService.class);
    // A size of 1 shows the player received the older list.
    assertEquals(1, player.getPlaylist().size());
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // The screen stops before the refresh has finished; after settling, the player must hold the
    // full list, one entry per track file.
    controller.pause().stop();
    host.settle();
    assertEquals(host.array(screen, "track_files").length, player.getPlaylist().size());
  }

  private String[] first(String array) {
    // Copying with length 1 keeps only the first element.
    return Arrays.copyOf(host.array(screen, array), 1);
  }

  @Test
  public void restartExpandsAgainAfterAnExpandAndReloadsASavedListUpToADayOld() throws Throwable {
    List<String> events = host.playlistEvents(screen);
    controller.pause();
    // Pausing then stopping makes the screen save its list, so the restart loads it without
    // expanding.
    restartAfter(() -> { }); // the screen saved its list on stop
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
    events.clear();
    // One day plus one minute is 86,460,000 ms, past the limit, so the saved list counts as stale
    // and the manager expands again.
    restartAfter(() -> ageSavedPlaylist(Duration.ofDays(1).plusMinutes(1)));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), events);
    events.clear();
    // A recorded EXPANDED status is expected to lead the restart to expand once more.
    restartAfter(() -> host.recordPlaylistStatus(screen, PlaylistStatus.EXPANDED));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), events);
  }

  /** Stops the screen, lets what it started run, then does the step and restarts the screen. */
  private void restartAfter(ThrowingRunnable step) throws Throwable {
    controller.stop();
    // Settling after the stop lets the work the stop started finish before the step edits files.
    host.settle();
    step.run();
    controller.restart();
    host.settle();
  }

  /** Dates the saved playlist back, as if it had been saved that long ago. */
  private void ageSavedPlaylist(Duration age) throws Exception {
    Path file = app.getFileStreamPath(screen + "_playlist.json").toPath();
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    // The stored timestamp is in ms; subtracting the age makes the save look that much older.
    json.put("timestamp", json.getLong("timestamp") - age.toMillis());
    Files.write(file, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** The host's part: Android's media store, as far as a track added to it goes. */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Inserted values in insert order; a returned id minus one indexes this list.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      rows.add(values);
      // The id is the new size, so the first insert returns id 1.
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      // Only insert records anything: delete and update report 0 rows, query and getType return
      // null.
      return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
