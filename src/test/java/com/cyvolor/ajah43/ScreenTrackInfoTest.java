/*
 * Robolectric tests, run once per screen, of the track-info flow. Each test opens a row's context
 * menu, lets AppHost settle the lookup, then reads the latest dialog's text views through shown
 * and sections. Asset rows get tags from the media retriever shadow. Stream rows have their item
 * uri redirected to a local StreamServer or to an HttpServer that answers 404. The tests cover
 * failure, cancellation and activity recreation.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info: row context menu "Track info" -> progress dialog 3 -> lookup -> dialog 2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest {
  /**
   * Context-menu item id handed to AppHost.selectContextItem to start the track-info lookup.
   */
  private static final int TRACK_INFO = 6;

  /**
   * One test run per screen in AppHost.SCREENS, with the screen name as the run's label.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return AppHost.parameters(AppHost.SCREENS);
  }

  private final String screen;
  private final AppHost host = new AppHost();
  private final String[] titles;
  private final String[] descriptions;
  /**
   * Index of the first row typed "stream"; indexOf gives -1 if the screen has none.
   */
  private final int streamRow;
  /** The year dialog 2 shows for the tagged asset: Audio527783's tag lookup reads no year. */
  private final String year;

  public ScreenTrackInfoTest(String screen) {
    this.screen = screen;
    titles = host.array(screen, "track_titles");
    descriptions = host.array(screen, "track_descriptions");
    streamRow = Arrays.asList(host.array(screen, "track_types")).indexOf("stream");
    year = screen.equals("Audio527783") ? null : "2024";
  }

  @Test
  public void assetTrackShowsItsTagsOrItsTitleAndDescriptionAlone() throws IOException {
    // Metadata is registered before launch, so it is there when the row-0 asset is looked up.
    addTags(0);
    Activity activity = host.launch(AppHost.screenClass(screen)).get();
    showTrackInfo(activity, 0);
    assertEquals(titles[0], shown(R.id.title_text));
    // Order is artist, album, year, stream status, description; the stream section is hidden
    // (null) for an asset.
    assertEquals(Arrays.asList("Test Tones", "Placeholder Tones", year, null, descriptions[0]), sections());
    clickOk();

    // Row 1's asset has no tags for the retriever.
    showTrackInfo(activity, 1);
    assertEquals(titles[1], shown(R.id.title_text));
    assertEquals(Arrays.asList(null, null, null, null, descriptions[1]), sections());
  }

  @Test
  public void liveStreamShowsTheSongTitleAndTheFiveStatusLines() throws IOException {
    // The open listener connection plus one read byte make the server count a listener before the
    // lookup. The status line then reads 1 current, 1 peak and 1 unique (one loopback address).
    try (StreamServer server = new StreamServer(0);
        InputStream listener = new URL("http://localhost:" + server.getPort() + "/").openStream()) {
      listener.read();
      Activity activity = host.launch(AppHost.screenClass(screen)).get();
      // The row's item is changed in place, so the lookup contacts the local server and not the
      // screen's own URL.
      item(activity, streamRow).uri = "http://localhost:" + server.getPort() + "/";
      showTrackInfo(activity, streamRow);
      // The title view joins the row title and the status page's song title with an empty line
      // between them.
      assertEquals(titles[streamRow] + System.lineSeparator() + System.lineSeparator() + StreamServer.SONG_TITLE, shown(R.id.title_text));
      assertEquals(String.join(System.lineSeparator(), "Stream is online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
          "Maximum listeners: " + StreamServer.MAX_LISTENERS, "Bitrate: " + StreamServer.BITRATE + " kbit/s"), shown(R.id.shoutcast_text));
      assertEquals(descriptions[streamRow], shown(R.id.description_text));
    }
  }

  @Test
  public void streamUrlWithoutStatusPageShowsTitleAndDescriptionAndIsNotFetchedAgain() throws IOException {
    AtomicInteger requests = new AtomicInteger();
    // Any path gets a 404 with no body, so no status page exists, and every hit is counted.
    HttpServer notShoutcast = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    notShoutcast.createContext("/", exchange -> {
      requests.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    notShoutcast.start();
    try {
      Activity activity = host.launch(AppHost.screenClass(screen)).get();
      item(activity, streamRow).uri = "http://localhost:" + notShoutcast.getAddress().getPort() + "/";
      // The lookup runs twice. The single request asserted after the loop shows that the second
      // lookup never reaches the server.
      for (int lookup = 0; lookup < 2; lookup++) {
        showTrackInfo(activity, streamRow);
        assertEquals(titles[streamRow], shown(R.id.title_text));
        assertEquals(Arrays.asList(null, null, null, null, descriptions[streamRow]), sections());
        clickOk();
      }
      assertEquals(1, requests.get());
    } finally {
      notShoutcast.stop(0);
    }
  }

  @Test
  public void failedLookupsEndInTheFallbackDialogOrTheToast() {
    Activity activity = host.launch(AppHost.screenClass(screen)).get();
    // A uri with no matching asset makes the tag lookup fail, leaving only the row title and
    // description.
    item(activity, 0).uri = "missing.mp3";
    showTrackInfo(activity, 0);
    assertEquals(titles[0], shown(R.id.title_text));
    assertEquals(Arrays.asList(null, null, null, null, descriptions[0]), sections());
    clickOk();

    // Dialog 3 prepared with nothing to look up, as after a restore.
    activity.showDialog(3);
    host.settle();
    // With nothing to look up, the flow ends in a toast, and the progress dialog is no longer
    // showing.
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheLookup() {
    Activity activity = host.launch(AppHost.screenClass(screen)).get();
    AppHost.selectContextItem(activity, streamRow, TRACK_INFO);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    // After the cancel settles, the progress dialog is still the latest one, so no result dialog
    // was opened.
    progress.cancel();
    host.settle();
    assertEquals(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }

  @Test
  public void lookupAndDialogSurviveRotations() throws IOException {
    addTags(0);
    ActivityController<? extends Activity> controller = host.launch(AppHost.screenClass(screen));
    AppHost.selectContextItem(controller.get(), 0, TRACK_INFO);
    // Recreating the activity while the lookup runs must still end in dialog 2 with the tags.
    controller.recreate();
    host.settle();
    assertEquals(Arrays.asList("Test Tones", "Placeholder Tones", year, null, descriptions[0]), sections());
    Dialog before = ShadowDialog.getLatestDialog();
    // A second recreation must show a new dialog instance with the same title and sections.
    controller.recreate();
    host.settle();
    assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(titles[0], shown(R.id.title_text));
    assertEquals(Arrays.asList("Test Tones", "Placeholder Tones", year, null, descriptions[0]), sections());
  }

  /** Gives the asset of a row the tags the tone files hold. */
  private void addTags(int row) throws IOException {
    // The screen's asset folder (its playlist id) is the one folder in assets/<screen>.
    String folder = RuntimeEnvironment.getApplication().getAssets().list(screen)[0].split("/")[0];
    // The data source key is the asset path screen/folder/file of the row, as the retriever shadow
    // matches by source.
    DataSource source = host.assetDataSource(screen + "/" + folder + "/" + host.array(screen, "track_files")[row]);
    // The title tag equals the row title, so the title view check holds whether tags or the row
    // title fill it.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[row]);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
  }

  private static AudioItem item(Activity activity, int row) {
    // This is the adapter's own item, which the stream tests change in place.
    return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
  }

  private void showTrackInfo(Activity activity, int row) {
    AppHost.selectContextItem(activity, row, TRACK_INFO);
    // Settling runs the lookup to its end. The latest dialog must then be the showing result
    // AlertDialog and not the progress dialog.
    host.settle();
    assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
  }

  private static void clickOk() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the dismissal finish before the next lookup opens a dialog.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Artist, album, year, stream and description of dialog 2; null for a hidden section. */
  private static List<String> sections() {
    return Arrays.asList(shown(R.id.artist_text), shown(R.id.album_text), shown(R.id.year_text), shown(R.id.shoutcast_text),
        shown(R.id.description_text));
  }

  /** A text of dialog 2, null when it is hidden. */
  private static String shown(int id) {
    View view = ShadowDialog.getLatestDialog().findViewById(id);
    // Both INVISIBLE and GONE give null. The id must exist in the latest dialog, since a missing
    // view would throw here.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }
}
