/*
 * Plain JUnit tests of AudioLoadResult.parse, which reads the body of a status page as six integer
 * fields optionally followed by the song title, and returns null for any page that does not fit
 * that form. The shared empty() result is checked as well.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** Reading a Shoutcast v1 status page (/7.html). */
public class AudioLoadResultTest {
  @Test
  public void readsTheSevenFieldsInOrderTheSongTitleKeepingItsCommas() {
    // The title is taken as everything after the sixth comma, so the commas inside it stay.
    AudioLoadResult result = AudioLoadResult.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<BODY>3,1,10,100,2,128,Artist, the Band - Song, Part 2</body></html>");
    assertEquals(Arrays.asList(3, 1, 10, 100, 2, 128), Arrays.asList(result.currentListeners, result.streamStatus,
        result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    assertEquals("Artist, the Band - Song, Part 2", result.getSongTitle());
    // A body with exactly six fields gives an empty title rather than null.
    assertEquals("", AudioLoadResult.parse("<html><body>0,0,0,32,0,64</body></html>").getSongTitle());
  }

  @Test
  public void anythingElseIsNotAStatusPage() {
    // In order: an empty page, a header line, a body that is not numeric, only five fields, a
    // non-integer second field, and a body with no closing tag.
    for (String page : new String[] {"", "ICY 200 OK", "<html><body>Not found</body></html>",
        "<html><body>3,1,10,100,2</body></html>", "<html><body>3,on,10,100,2,128,Song</body></html>",
        "<html><body>3,1,10,100,2,128,Song"}) {
      assertNull(page, AudioLoadResult.parse(page));
    }
  }

  @Test
  public void theEmptyResultIsOneSharedInstanceWithNoSongTitle() {
    assertSame(AudioLoadResult.empty(), AudioLoadResult.empty());
    assertEquals("", AudioLoadResult.empty().getSongTitle());
  }
}
