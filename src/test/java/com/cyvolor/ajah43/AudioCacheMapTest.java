/*
 * Robolectric tests of AudioCacheMap, which keeps one CacheItem per URI key holding a state, a
 * file name, a downloaded flag and a progress value. Each test works on a fresh map built with a
 * null argument and covers the setters and their listener, merging another map into it, deriving a
 * file name and path from a URI, and saving the map to a file and loading it back.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvolor.ajah43.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache map's rules: change reports, merging, file names and its index file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
  private static final String A = "http://127.0.0.1/music/My Song.mp3?x=1";
  private static final String B = "http://127.0.0.1/b.mp3";

  /**
   * JUnit creates a new test object for each test method, so no entries carry over from one test
   * to the next.
   */
  private final AudioCacheMap map = new AudioCacheMap(null);

  @Test
  public void settersCreateTheEntryAndReportOnlyRealChanges() {
    List<String> changes = new ArrayList<>();
    map.statusListener = (key, state) -> changes.add(state.name());
    // Reading the status of an unknown key returns NONE and does not add an entry, as the contains
    // check after it shows.
    assertEquals(CacheState.NONE, map.getStatus(A));
    assertFalse(map.contains(A));
    map.setStatus(A, CacheState.QUEUED);
    map.setStatus(A, CacheState.QUEUED);
    map.setFilename(A, "a.mp3");
    map.setFilename(A, "a.mp3");
    map.setDownloaded(A, true);
    map.setDownloaded(A, true);
    map.setProgress(A, 500);
    map.setProgress(A, 500);
    // Eight setter calls give four reports: the first call of each setter changes the entry and
    // reports its current state, QUEUED, and each repeat with an equal value reports nothing.
    assertEquals(Arrays.asList("QUEUED", "QUEUED", "QUEUED", "QUEUED"), changes);
    CacheItem item = map.getItem(A);
    assertEquals(Arrays.asList(true, "a.mp3", CacheState.QUEUED, 500), Arrays.asList(item.downloaded, item.fileName, item.state, item.progress));
  }

  @Test
  public void mergeCopiesNewEntriesAndFillsOnlyWhatAnEntryLacks() {
    map.setStatus(A, CacheState.PAUSED);
    map.setProgress(A, 100);
    AudioCacheMap other = new AudioCacheMap(null);
    other.setStatus(A, CacheState.DOWNLOADED);
    other.setDownloaded(A, true);
    other.setFilename(A, "a.mp3");
    other.setProgress(A, 900);
    other.setProgress(B, 300);
    map.merge(other);
    CacheItem a = map.getItem(A);
    // A keeps its own PAUSED state and its progress of 100 but gains the downloaded flag and the
    // file name it lacked; B, missing from this map, is copied in whole.
    assertEquals(Arrays.asList(true, "a.mp3", CacheState.PAUSED, 100), Arrays.asList(a.downloaded, a.fileName, a.state, a.progress));
    assertEquals(300, map.getItem(B).progress);
  }

  @Test
  public void fileNamesAreStablePerUriAndKeepTheLastSegment() {
    String name = map.createFilename(A);
    assertEquals(name, map.createFilename(A));
    assertNotEquals(name, map.createFilename(A + "2"));
    // The name is 32 hex digits, an underscore, and the URI's last path segment with its space
    // turned into an underscore and the "?x=1" query left off.
    assertTrue(name, name.matches("[0-9a-f]{32}_My_Song\\.mp3"));
    // Until a file name is set, the path is empty; after that it is the name inside
    // getDirectory().
    assertEquals("", map.getPath(A));
    map.setFilename(A, name);
    assertEquals(new File(map.getDirectory(), name).getPath(), map.getPath(A));
  }

  @Test
  public void saveAndLoadKeepEveryEntry() throws IOException {
    map.setFilename(A, "a.mp3");
    map.setDownloaded(A, true);
    map.setStatus(A, CacheState.DOWNLOADED);
    map.setProgress(B, 300);
    File file = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
    map.save(file);
    AudioCacheMap loaded = AudioCacheMap.load(file);
    CacheItem a = loaded.getItem(A);
    // A's progress comes back as 0 because it was never set, and B keeps the 300 it was given.
    assertEquals(Arrays.asList(true, "a.mp3", CacheState.DOWNLOADED, 0), Arrays.asList(a.downloaded, a.fileName, a.state, a.progress));
    assertEquals(300, loaded.getItem(B).progress);
  }
}
