package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio528688Test {
  private final AppHost host = new AppHost();
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void opensWithItsArraysExpandedAndSavedThenLoadsTheSavedList() {
    List<String> events = host.playlistEvents("Audio528688");
    ActivityController<Audio528688> first = host.launch(Audio528688.class);
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), events);
    assertTrue(app.getFileStreamPath("Audio528688_playlist.json").exists());
    assertRowsShowTheArrays(AppHost.describe(first.get()));
    first.pause().stop().destroy();

    events.clear();
    ActivityController<Audio528688> second = host.launch(Audio528688.class);
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
    assertRowsShowTheArrays(AppHost.describe(second.get()));
  }

  private void assertRowsShowTheArrays(String shown) {
    Resources res = app.getResources();
    String[] titles = res.getStringArray(R.array.Audio528688_track_titles);
    String[] descriptions = res.getStringArray(R.array.Audio528688_track_descriptions);
    assertTrue(shown, shown.startsWith("title: " + res.getString(R.string.Audio528688_activity_title)));
    for (int i = 0; i < titles.length; i++) {
      assertTrue(shown, shown.contains("row " + i + ":\n  row_title: \"" + titles[i] + "\"\n  row_description: \"" + descriptions[i] + "\""));
    }
    assertFalse(shown, shown.contains("row " + titles.length + ":"));
  }
}
