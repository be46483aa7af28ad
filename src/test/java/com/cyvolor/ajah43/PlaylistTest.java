package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** How the playlist's cursor moves: a manual step against a completed track, in row and in shuffled order. */
public class PlaylistTest {
  private static Playlist list(int size) {
    String[] files = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "track" + i + ".mp3";
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander("list", "List").expand(files, files, files, types).build();
  }

  @Test
  public void manualStepsAlwaysMoveAndWrapWhileACompletedTrackFollowsTheRepeatMode() {
    Playlist playlist = list(3);
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    List<Integer> rows = new ArrayList<>();
    for (int step = 0; step < 4; step++) {
      assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
      rows.add(playlist.getCurrentIndex());
    }
    playlist.previous();
    rows.add(playlist.getCurrentIndex());
    assertEquals(Arrays.asList(0, 1, 2, 0, 2), rows);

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
    playlist.setCurrentIndex(3);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    List<Integer> order = new ArrayList<>(Arrays.asList(3));
    while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      order.add(playlist.getCurrentIndex());
    }
    List<Integer> sorted = new ArrayList<>(order);
    sorted.sort(null);
    assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

    for (int k = 3; k >= 0; k--) {
      playlist.previous();
      assertEquals(order.get(k), Integer.valueOf(playlist.getCurrentIndex()));
    }
    playlist.previous();
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(order.get(0), Integer.valueOf(playlist.getCurrentIndex()));
  }
}
