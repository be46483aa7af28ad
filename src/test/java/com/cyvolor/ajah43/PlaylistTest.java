/*
 * Robolectric tests of Playlist: list() builds a list of n asset tracks, and the tests check how
 * advance() and previous() move the cursor under each repeat and shuffle mode, how PlaylistLoader
 * saves a list to the app's private files and reads it back, how a missing or malformed file is
 * reported, and how an m3u entry is expanded.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the playlist's cursor moves (a manual step against a completed track, in row and in shuffled
 * order), and how its file is written and read.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private static Playlist list(int size) {
    String[] files = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "track" + i + ".mp3";
      types[i] = "asset";
    }
    // Each file name also serves as the track's title and description, so row i is "track<i>.mp3"
    // in every field.
    return new Playlist.PlaylistExpander("list", "List").expand(files, files, files, types).build();
  }

  @Test
  public void manualStepsAlwaysMoveAndWrapWhileACompletedTrackFollowsTheRepeatMode() {
    Playlist playlist = list(3);
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    List<Integer> rows = new ArrayList<>();
    // On a new list the first manual step lands on row 0, and the fourth wraps from row 2 back to
    // 0 even under ONE_TRACK; previous() from 0 then wraps to row 2.
    for (int step = 0; step < 4; step++) {
      assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
      rows.add(playlist.getCurrentIndex());
    }
    playlist.previous();
    rows.add(playlist.getCurrentIndex());
    assertEquals(Arrays.asList(0, 1, 2, 0, 2), rows);

    // A completed track under ONE_TRACK stays on row 2 and returns true; under OFF the last row
    // returns false and stays, while row 0 moves on to 1.
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void shuffledStepsFollowOneOrderThatStartsAtTheCurrentRow() {
    Playlist playlist = list(5);
    // The cursor is set before shuffle is turned on, so the shuffled order begins at row 3.
    playlist.setCurrentIndex(3);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    List<Integer> order = new ArrayList<>(Arrays.asList(3));
    // The loop stops when a completed step returns false; the sorted rows being 0 to 4 show that
    // each row comes up exactly once.
    while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      order.add(playlist.getCurrentIndex());
    }
    List<Integer> sorted = new ArrayList<>(order);
    sorted.sort(null);
    assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

    // After the loop the cursor is on order[4], so each previous() walks back one place: order[3],
    // then down to order[0].
    for (int k = 3; k >= 0; k--) {
      playlist.previous();
      assertEquals(order.get(k), Integer.valueOf(playlist.getCurrentIndex()));
    }
    // A previous() at the first place of the order followed by a manual step lands back on
    // order[0].
    playlist.previous();
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(order.get(0), Integer.valueOf(playlist.getCurrentIndex()));
  }

  @Test
  public void aSavedListLoadsBackWithItsOrderCursorAndState() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    Playlist saved = list(4);
    saved.setCurrentIndex(2);
    saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // shuffle() is called after the mode is set, and the loaded list must keep that same order.
    saved.shuffle();
    saved.playbackState = AudioService.PlaybackState.Paused;
    new Playlist.PlaylistLoader(saved).save(context, "list.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    Playlist loaded = loader.toPlaylist(context);
    assertTrue(loaded.isSamePlaylist(saved));
    assertTrue(loaded.hasSameOrder(saved));
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals("track3.mp3", loaded.getUri(3));
    assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
    // The loader's timestamp must be within 60 seconds of now.
    assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
  }

  @Test
  public void aMissingFileThrowsWhileAnUnreadableOneFailsTheLoad() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    try {
      // A missing file surfaces as FileNotFoundException rather than as a failed load.
      new Playlist.PlaylistLoader().load(context, "none.json");
      throw new AssertionError("a missing file must throw");
    } catch (FileNotFoundException expected) {
      // the manager reports NOT_FOUND
    }
    // The file is truncated JSON, so load() does not throw but marks the loader as failed.
    try (FileOutputStream out = context.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
      out.write("{not json".getBytes("UTF-8"));
    }
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "junk.json");
    assertTrue(loader.isFailed());
  }

  @Test
  public void expandingResolvesAnM3uEntryToTheFirstTrackItLists() {
    Context context = RuntimeEnvironment.getApplication();
    assertTrue(Playlist.isExpandable(context, R.array.Audio528688_track_types, R.array.Audio528688_track_files));
    new Playlist.PlaylistExpander(context);
    String id = "Audio528688/playlist_968321_647135_528688";
    // The second entry has type "m3u"; after expanding, the list still has 2 rows, and row 1
    // becomes the asset "tone_c.mp3" while keeping the entry's title "Bonus".
    Playlist expanded = new Playlist.PlaylistExpander(id, null).expand(new String[] {"tone_a.mp3", "bonus.m3u"},
        new String[] {"A", "Bonus"}, new String[] {"", ""}, new String[] {"asset", "m3u"}).build();
    assertEquals(2, expanded.size());
    assertEquals("tone_c.mp3", expanded.getUri(1));
    assertTrue(expanded.getItem(1).isAsset());
    assertEquals("Bonus", expanded.getItem(1).title);
  }
}
