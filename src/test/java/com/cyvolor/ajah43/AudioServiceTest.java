/*
 * Robolectric tests of AudioService that send it start intents, move simulated time through
 * AppHost, and record every local broadcast it sends in sent. Before each test the service gets a
 * playlist built from resource arrays and the receiver is registered. The tests check the order of
 * broadcasts and the state after commands, what happens when the last track ends under each repeat
 * mode, how a scheduled player error is reported, and when a new playlist replaces the current
 * one.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service's rules: its states and what it broadcasts, and what it plays when a track ends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Extras use this prefix, while broadcast actions use the ".broadcast." prefix that is built in
   * the filter loop.
   */
  private static final String EXTRA = "com.cyvolor.ajah43.extra.";

  private final AppHost host = new AppHost();
  private final Context app = RuntimeEnvironment.getApplication();
  private final AudioService service = host.service(AudioService.class);
  /** Each broadcast as its name and the text it carries, e.g. "STATE_CHANGED Playing"; positions by name only. */
  private final List<String> sent = new ArrayList<>();
  private Playlist playlist;

  @Before
  public void giveTheServiceAList() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // The id must be set before build(), because the playlist takes it then; the last test reuses
    // it to make lists with the same id.
    expander.id = "Audio528688/playlist_968321_647135_528688";
    playlist = expander.fromResources(app, R.array.Audio528688_track_files, R.array.Audio528688_track_titles,
        R.array.Audio528688_track_descriptions, R.array.Audio528688_track_types).build();
    service.setPlaylist(playlist);
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
      filter.addAction("com.cyvolor.ajah43.broadcast." + event);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The event name is the text after the last dot, so
        // "com.cyvolor.ajah43.broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED", followed by
        // any extras it carries in the fixed order STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE.
        String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        Bundle extras = intent.getExtras();
        for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
          if (extras != null && extras.containsKey(EXTRA + key)) {
            event += " " + extras.get(EXTRA + key);
          }
        }
        sent.add(event);
      }
    }, filter);
  }

  @Test
  public void playPauseResumeAndStopChangeTheStateAndBroadcastIt() {
    // Row 1 is the track titled "Tone B".
    command(service.getPlayAction(), 1);
    assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone B",
        "STATE_CHANGED Playing", "POSITION_CHANGED"), sent);
    assertEquals(AppHost.MEDIA_DURATION_MS, service.getDuration());
    // Playback runs for 1000 ms; after the pause another 1000 ms pass, but the position stays near
    // 1000 (within 100).
    host.advance(1000);
    sent.clear();
    command(service.getPauseAction(), 0);
    host.advance(1000);
    assertEquals(1000, service.getCurrentPosition(), 100);
    command(service.getPlayAction(), 1);
    command(service.getStopAction(), 0);
    // Resuming sends Playing and then a position update; after Stop the position reads -1.
    assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED", "STATE_CHANGED Stopped"), sent);
    assertEquals(-1, service.getCurrentPosition());

    // A pause that comes while the track is being prepared keeps it paused.
    sent.clear();
    // send() does not settle the host, so the play is still preparing when the pause arrives, and
    // the sequence ends at Paused with the position at 0 instead of Playing.
    send(service.getPlayAction(), 0);
    command(service.getPauseAction(), 0);
    assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone A",
        "STATE_CHANGED Paused"), sent);
    assertEquals(0, service.getCurrentPosition());
  }

  @Test
  public void anEndedLastTrackRepeatsWrapsToTheFirstOrStopsByTheRepeatMode() {
    int last = playlist.size() - 1;
    Object[][] cases = {
        {Playlist.RepeatMode.ONE_TRACK, last, "Playing"},
        {Playlist.RepeatMode.ALL_TRACKS, 0, "Playing"},
        {Playlist.RepeatMode.OFF, last, "Stopped"}};
    for (Object[] expected : cases) {
      service.setRepeatMode((Playlist.RepeatMode) expected[0]);
      // A stop between cases makes each play start fresh on the last row.
      command(service.getStopAction(), 0);
      command(service.getPlayAction(), last);
      // Running 100 ms past the track's duration makes sure it completes.
      host.advance(AppHost.MEDIA_DURATION_MS + 100);
      // ONE_TRACK stays on the last row and keeps playing, ALL_TRACKS wraps to row 0, and OFF
      // stays on the last row and stops.
      assertEquals(expected[0].toString(), Arrays.asList(expected[1], expected[2]),
          Arrays.asList(playlist.getCurrentIndex(), service.getState().name()));
    }
  }

  @Test
  public void aPlayerErrorStopsPlaybackAndBroadcastsTheMessage() {
    AudioItem stream = playlist.getItem(2);
    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0);
    failing.scheduleErrorAtOffset(800, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
    // Only the data source of row 2's URI gets the media info that fails at 800 ms; every other
    // source plays normally.
    ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(stream.uri)) ? failing
        : new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0));
    command(service.getPlayAction(), 2);
    sent.clear();
    host.advance(2000);
    // After 2000 ms the error at 800 ms has fired: one position update, then Stopped, then the
    // message with the track's title.
    assertEquals(Arrays.asList("POSITION_CHANGED", "STATE_CHANGED Stopped", "ERROR Unable to play " + stream.title), sent);
  }

  private void send(String action, int row) {
    // The row travels as the TRACK_INDEX extra; pause and stop pass 0, which the service is not
    // expected to use.
    app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", row));
  }

  /**
   * command() waits for the host to settle, so the assertions that follow see the effect of the
   * command.
   */
  private void command(String action, int row) {
    send(action, row);
    host.settle();
  }

  @Test
  public void aManagersNewCopyOfTheListReplacesItButNotTheEmptyListAnExpansionStartsFrom() {
    Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
    placeholder.id = playlist.id;
    // A list with the same id but no items, like the one an expansion starts from, must leave the
    // current playlist in place.
    AudioService.onPlaylistExpanded(placeholder.build());
    host.settle();
    assertEquals(playlist, service.getPlaylist());

    Playlist reloaded = new Playlist.PlaylistExpander(playlist.id, null).expand(new String[] {"tone_a.mp3"},
        new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
    // A loaded list with the same id but different content does replace it.
    AudioService.onPlaylistLoaded(reloaded);
    host.settle();
    assertEquals(reloaded, service.getPlaylist());
  }
}
