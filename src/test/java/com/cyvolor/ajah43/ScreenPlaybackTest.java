/*
 * Checks playback on each player screen, which is launched fresh before each test and destroyed
 * after it. Tests act on rows, buttons, the options menu and the seek bar, then read back both the
 * views and the shared AudioService. click settles host work after every tap, and host.advance
 * moves the clock so timed views such as the time labels, seek bar and blinking time can be
 * checked at exact moments. Titles and files come from the screen's own arrays through host.array,
 * so assertions index rows the same way the screen lists them.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback through the screen: rows, controls, seek bar, shuffle and repeat, track end, errors. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return AppHost.parameters(AppHost.PLAYER_SCREENS);
  }

  private final String screen;
  private final AppHost host = new AppHost();
  /**
   * Taken once at construction, before any launch, and used across relaunches within a test.
   */
  private final AudioService service = host.service(AudioService.class);
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private String[] titles;

  public ScreenPlaybackTest(String screen) {
    this.screen = screen;
  }

  @Before
  public void launch() {
    controller = host.launch(AppHost.screenClass(screen));
    activity = controller.get();
    // Row i of the list shows titles[i]; the assertions below rely on that order.
    titles = host.array(screen, "track_titles");
  }

  @After
  public void close() {
    // Tests that relaunch reassign controller, so this always closes the latest screen.
    controller.pause().stop().destroy();
  }

  @Test
  public void tappingARowPlaysThatTrack() {
    // The list records only states from now on, so just the states caused by the click are
    // compared.
    List<String> states = host.playbackStates();
    host.clickRow(activity, 1);
    assertEquals(Arrays.asList("Preparing", "Playing"), states);
    assertEquals(titles[1], text(R.id.track_title));
    assertEquals(AppHost.MEDIA_DURATION_MS, seekBar().getMax());
    // The seek bar's maximum is the media duration in ms, which the total-time label shows as
    // 0:30.
    assertEquals("0:30", text(R.id.time_total));
    host.advance(2000);
    assertEquals("0:02", text(R.id.time_current));
    // After 2000 ms both the time label and the seek bar progress, formatted the same way, read
    // 0:02.
    assertEquals("0:02", TimeFormatter.format(seekBar().getProgress()));
  }

  @Test
  public void pauseBlinksTheTimePlayResumesAndStopGoesBackToZero() {
    host.clickRow(activity, 0);
    // The track plays for 1.5 s before the pause.
    host.advance(1500);
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    // While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms, still
    // 0:01 since the position froze at 1.5 s.
    host.advance(500);
    assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
    host.advance(500);
    assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    assertEquals("0:01", text(R.id.time_current));

    click(R.id.play);
    // Resuming for 1000 ms more reaches 2.5 s, shown as 0:02, and the label must stay visible now
    // that blinking has ended.
    host.advance(1000);
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    assertEquals("0:02", text(R.id.time_current));

    shadowOf(activity).clickMenuItem(R.id.stop);
    host.settle();
    assertTrue(service.isStopped());
    assertEquals(0, seekBar().getProgress());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void theBlinkingTimeStopsWhenTheScreenIsDestroyed() {
    host.clickRow(activity, 0);
    click(R.id.pause);
    View time = view(R.id.time_current);
    // The old screen's time view is kept; after a relaunch and 500 ms its visibility must be
    // unchanged, so no blink work from the destroyed screen still runs.
    controller.pause().stop().destroy();
    int visibility = time.getVisibility();
    controller = host.launch(AppHost.screenClass(screen));
    host.advance(500);
    assertEquals(visibility, time.getVisibility());
  }

  @Test
  public void anAutoplayTrackPlaysOnceNotAgainWhenTheScreenIsRecreated() {
    controller.pause().stop().destroy();
    Intent intent = new Intent(activity, AppHost.screenClass(screen)).putExtra("AutoPlayTrack", 1);
    // Built directly with the intent so the AutoPlayTrack extra, row 1, reaches the screen.
    controller = Robolectric.buildActivity(AppHost.screenClass(screen), intent).setup();
    activity = controller.get();
    host.settle();
    assertEquals(titles[1], text(R.id.track_title));
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.settle();
    List<String> states = host.playbackStates();
    // Recreating must produce no playback states, so the extra is not acted on a second time.
    controller.recreate();
    host.settle();
    assertEquals(Arrays.asList(), states);
  }

  @Test
  public void previousAndNextGoThroughTheServiceWhileItPlaysThisListElseMoveTheCursor() {
    host.clickRow(activity, 0);
    click(R.id.next);
    assertEquals(titles[1], text(R.id.track_title));
    click(R.id.prev);
    // From row 1 two steps back wrap: row 1, row 0, then the last row.
    click(R.id.prev);
    assertEquals(titles[titles.length - 1], text(R.id.track_title));

    // Another screen's list takes the service: the buttons move this list's cursor only.
    service.setPlaylist(new Playlist.PlaylistExpander("another", "Another").build());
    click(R.id.next);
    assertTrue(AppHost.describe(activity).contains("row 0 (current)"));
    assertEquals(titles[titles.length - 1], service.getNowPlayingText());
  }

  @Test
  public void draggingTheSeekBarSeeksTheService() {
    host.clickRow(activity, 0);
    SeekBar bar = seekBar();
    // x is the middle of the track between the paddings; e.g. width 200 with 10 padding each side
    // gives 10 + 180 / 2 = 100.
    float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
    // A down and an up at the same point act as a tap on the bar's centre.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
    }
    host.settle();
    // Half of the duration, 15000 ms, with 100 ms tolerance, shown as 0:15.
    assertEquals(AppHost.MEDIA_DURATION_MS / 2, service.getCurrentPosition(), 100);
    assertEquals("0:15", text(R.id.time_current));
  }

  @Test
  public void theIndicatorButtonsCycleTheModesWithToastsAndIcons() {
    // The colour filter before any click is the dimmed look the off states are compared with.
    Object dim = ((ImageView) view(R.id.indicator_repeat)).getColorFilter();
    // Repeat cycles through current song, all songs and off, each with its toast; only off returns
    // to the dimmed filter.
    click(R.id.indicator_repeat);
    assertIndicator(R.id.indicator_repeat, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, dim, false);
    click(R.id.indicator_repeat);
    assertIndicator(R.id.indicator_repeat, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, dim, false);
    click(R.id.indicator_repeat);
    assertIndicator(R.id.indicator_repeat, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, dim, true);
    click(R.id.indicator_shuffle);
    assertIndicator(R.id.indicator_shuffle, R.string.audio_shuffle_is_on, R.drawable.ic_shuffle_black_24dp, dim, false);
    click(R.id.indicator_shuffle);
    assertIndicator(R.id.indicator_shuffle, R.string.audio_shuffle_is_off, R.drawable.ic_shuffle_black_24dp, dim, true);
  }

  @Test
  public void theMenuSetsTheModesWhichAreKeptForTheNextStart() {
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    Object repeatAll = ((ImageView) view(R.id.indicator_repeat)).getColorFilter();
    Object shuffleOn = ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
    // After setting the modes by menu the screen is destroyed; the relaunch must show the same
    // indicator filters and the service must keep the modes.
    controller.pause().stop().destroy();

    controller = host.launch(AppHost.screenClass(screen));
    activity = controller.get();
    assertEquals(repeatAll, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
    assertEquals(shuffleOn, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
  }

  @Test
  public void anEndedTrackAdvancesOrRepeatsByTheRepeatMode() {
    host.clickRow(activity, 0);
    // One second past the track's length ends row 0, so the screen moves to row 1.
    host.advance(AppHost.MEDIA_DURATION_MS + 1000);
    assertEquals(titles[1], text(R.id.track_title));
    assertTrue(AppHost.describe(activity).contains("row 1 (current)"));
    // One click on repeat selects repeating the current song, so after a full duration row 1
    // prepares and plays again instead of advancing.
    click(R.id.indicator_repeat);
    List<String> states = host.playbackStates();
    host.advance(AppHost.MEDIA_DURATION_MS);
    assertEquals(Arrays.asList("Preparing", "Playing"), states);
    assertEquals(titles[1], text(R.id.track_title));
  }

  @Test
  public void anErrorIsShownAsTheTitle() {
    String[] files = host.array(screen, "track_files");
    int row = 0;
    // Finds the first row whose file starts with http; with none the loop runs past the array and
    // the test fails with an exception.
    while (!files[row].startsWith("http")) {
      row++;
    }
    // The shadow player throws this IOException when that data source is set, so playback fails on
    // the click.
    ShadowMediaPlayer.addException(DataSource.toDataSource(files[row]), new IOException("unreachable"));
    host.clickRow(activity, row);
    assertTrue(service.isStopped());
    assertEquals("Unable to play " + titles[row], text(R.id.track_title));
  }

  /**
   * Checks the latest toast, the icon's resource id, and whether the filter equals the dimmed one.
   */
  private void assertIndicator(int id, int toast, int icon, Object dim, boolean dimmed) {
    ImageView indicator = (ImageView) view(id);
    assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    assertEquals(icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    if (dimmed) {
      assertEquals(dim, indicator.getColorFilter());
    } else {
      assertNotEquals(dim, indicator.getColorFilter());
    }
  }

  private void click(int id) {
    view(id).performClick();
    // Settling after each click lets the service and screen finish reacting before assertions.
    host.settle();
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private SeekBar seekBar() {
    return (SeekBar) view(R.id.seekbar);
  }
}
