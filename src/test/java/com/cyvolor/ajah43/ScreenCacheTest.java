/*
 * Runs each player screen, one test instance per name from AppHost.PLAYER_SCREENS, against a JDK
 * HttpServer on a free loopback port. Rows are repointed at that server by pointRowAt, and the
 * download cache is then driven through row context-menu groups with AppHost.selectContextItem,
 * with host.settle letting queued work finish. Results are read back from AudioCacheService, its
 * state broadcasts (gathered by recordStates), the file path given by cachedFile and the index
 * saved as audio_cache.dat. startServer clears the registered cache map so each test begins like a
 * new process, and the last two tests seed index files before launch to check how start merges
 * them.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.cyvolor.ajah43.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The download cache through a screen's context menu (groups 11 to 19), against a local server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
  /**
   * Each entry from AppHost.parameters becomes one run, labelled by its first element, which the
   * constructor receives as the screen name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return AppHost.parameters(AppHost.PLAYER_SCREENS);
  }

  /**
   * Size of the zero-filled body served for /tone.mp3; the download test expects the cached file
   * to have exactly this many bytes.
   */
  private static final int AUDIO_BYTES = 40000;

  private final String screen;
  private final AppHost host = new AppHost();
  private final Context app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  /**
   * activity and cache are set only by launch(), so a test must call launch before pointRowAt,
   * recordStates' assertions or cachedFile.
   */
  private Activity activity;
  private AudioCacheService cache;

  public ScreenCacheTest(String screen) {
    this.screen = screen;
  }

  /** Serves an audio file at /tone.mp3, an html page at /page.html and a 404 for anything else. */
  @Before
  public void startServer() throws IOException {
    // The shadow environment reports external storage as mounted before any screen starts.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port, which pointRowAt reads back from server.getAddress;
    // backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Only /tone.mp3 is audio; every other path gets the html body, and only /page.html gets
      // status 200 with it, so /missing.mp3 answers 404 with the page.
      boolean audio = path.equals("/tone.mp3");
      byte[] body = audio ? new byte[AUDIO_BYTES] : "<html><body>page</body></html>".getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
      exchange.sendResponseHeaders(audio || path.equals("/page.html") ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      // Closing the exchange ends the response so the client's read finishes.
      exchange.close();
    });
    // With no executor set, requests are handled on the thread that start creates.
    server.start();
    // A new process: no cache map is registered yet.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
  }

  @After
  public void stopServer() {
    // Stopping with no delay releases the port after every test.
    server.stop(0);
  }

  @Test
  public void downloadFetchesTheFileIntoTheCacheAndSavesTheIndex() throws IOException {
    launch();
    String uri = pointRowAt(0, "/tone.mp3");
    // The receiver is registered before the selection so that the first QUEUED broadcast is
    // caught.
    List<CacheState> states = recordStates(uri);
    AppHost.selectContextItem(activity, 0, 12);
    host.settle();
    // Because recordStates drops repeats, several DOWNLOADING broadcasts during the transfer
    // collapse into one entry.
    assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
    assertEquals(AUDIO_BYTES, cachedFile(uri).length());
    // Reading the index back from disk shows the service saved it, not only kept it in memory.
    assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).isDownloaded(uri));
  }

  @Test
  public void downloadOfACachedFileLeavesNoDownloadNotification() {
    launch();
    pointRowAt(0, "/tone.mp3");
    AppHost.selectContextItem(activity, 0, 12);
    host.settle();
    // The same group is selected again for a track that is already cached; afterwards the service
    // must be out of the foreground.
    AppHost.selectContextItem(activity, 0, 12);
    host.settle();
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
    launch();
    String uri = pointRowAt(1, "/tone.mp3");
    AppHost.selectContextItem(activity, 1, 11);
    host.settle();
    AudioService audio = host.service(AudioService.class);
    assertTrue(cachedFile(uri).exists());
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    assertEquals(uri, audio.getCurrentItem().uri);
    // isStreaming false shows playback uses the cached file rather than the URL.
    assertFalse("plays the cached file", audio.isStreaming());
  }

  @Test
  public void cancelEndsTheDownloadWithoutAFile() {
    launch();
    String uri = pointRowAt(0, "/tone.mp3");
    AppHost.selectContextItem(activity, 0, 12);
    // Group 13 follows group 12 with no settle in between, so it reaches the download while it is
    // still queued or running.
    AppHost.selectContextItem(activity, 0, 13);
    host.settle();
    assertEquals(CacheState.CANCELLED, cache.getCacheItem(uri).state);
    assertFalse(cachedFile(uri).exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    launch();
    String uri = pointRowAt(0, "/tone.mp3");
    AppHost.selectContextItem(activity, 0, 12);
    host.settle();
    File file = cachedFile(uri);
    AppHost.selectContextItem(activity, 0, 19);
    host.settle();
    assertFalse(file.exists());
    // Besides the file, the service's downloaded flag must be cleared.
    assertFalse(cache.isDownloaded(uri));
  }

  @Test
  public void htmlAndHttpErrorsEndInTheErrorState() {
    launch();
    String page = pointRowAt(0, "/page.html");
    String missing = pointRowAt(1, "/missing.mp3");
    AppHost.selectContextItem(activity, 0, 12);
    // Both downloads are queued before settling; /page.html returns 200 but as text/html,
    // /missing.mp3 returns 404, and each must end in ERROR with no file kept.
    AppHost.selectContextItem(activity, 1, 12);
    host.settle();
    for (String uri : new String[] {page, missing}) {
      assertEquals(CacheState.ERROR, cache.getCacheItem(uri).state);
      assertFalse(cachedFile(uri).exists());
    }
  }

  @Test
  public void playPauseRestartAndStopTheCurrentRow() {
    launch();
    AudioService audio = host.service(AudioService.class);
    // Row 0 is not repointed here, so this plays whatever the screen lists; 5000 ms of clock lets
    // playback run before the pause.
    AppHost.selectContextItem(activity, 0, 14);
    host.advance(5000);
    AppHost.selectContextItem(activity, 0, 16);
    host.settle();
    assertEquals(AudioService.PlaybackState.Paused, audio.getState());
    String uri = audio.getCurrentItem().uri;
    // A stored progress of 4000 for the current track lets the next selection show that both the
    // player position and the cached progress reset to 0.
    cache.setProgress(uri, 4000);
    AppHost.selectContextItem(activity, 0, 18);
    host.settle();
    assertEquals(0, audio.getCurrentPosition());
    assertEquals(0, cache.getCacheItem(uri).progress);
    AppHost.selectContextItem(activity, 0, 17);
    host.settle();
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
  }

  @Test
  public void startLoadsTheIndexAndMergesTheScreensOwnFile() throws IOException {
    // An empty map saved as the shared index, holding one downloaded URI.
    AudioCacheMap index = new AudioCacheMap(null);
    index.setDownloaded("http://127.0.0.1/a.mp3", true);
    index.save(app.getFileStreamPath("audio_cache.dat"));
    AudioCacheMap own = new AudioCacheMap(null);
    own.setProgress("http://127.0.0.1/b.mp3", 1234);
    // The screen's own file carries progress for a second URI; after launch it must be merged into
    // the service and the file deleted.
    own.save(app.getFileStreamPath(screen + "_cache.dat"));
    launch();
    assertTrue(cache.isDownloaded("http://127.0.0.1/a.mp3"));
    assertEquals(1234, cache.getCacheItem("http://127.0.0.1/b.mp3").progress);
    assertFalse(app.getFileStreamPath(screen + "_cache.dat").exists());
  }

  @Test
  public void startKeepsEntriesCollectedBeforeTheScreenBinds() throws IOException {
    AudioCacheMap index = new AudioCacheMap(null);
    index.setDownloaded("http://127.0.0.1/a.mp3", true);
    index.save(app.getFileStreamPath("audio_cache.dat"));
    // The service is obtained and given progress before the screen exists; launch must keep that
    // entry alongside the loaded index rather than replace it.
    host.service(AudioCacheService.class).setProgress("http://127.0.0.1/b.mp3", 1234);
    launch();
    assertTrue(cache.isDownloaded("http://127.0.0.1/a.mp3"));
    assertEquals(1234, cache.getCacheItem("http://127.0.0.1/b.mp3").progress);
  }

  private void launch() {
    activity = host.launch(AppHost.screenClass(screen)).get();
    cache = host.service(AudioCacheService.class);
  }

  /** The states the cache service reports for a track, repeats left out. */
  private List<CacheState> recordStates(String uri) {
    List<CacheState> states = new ArrayList<>();
    // An intent matches only if the filter lists each of its categories, so CATEGORY_DEFAULT is
    // added.
    IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // valueOf throws on a status that is not a CacheState name, which fails the test.
        CacheState state = CacheState.valueOf(intent.getStringExtra("com.example.audioapp.extra.STATUS"));
        // Keeps only events for this URI and skips a state equal to the last one kept, e.g.
        // QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED records three entries.
        if (uri.equals(intent.getStringExtra("com.example.audioapp.extra.FILE")) && (states.isEmpty() || states.get(states.size() - 1) != state)) {
          states.add(state);
        }
      }
    }, filter);
    // The list starts empty and is filled by the receiver as broadcasts arrive, so callers read it
    // after settling.
    return states;
  }

  /** Turns a row into a remote file on the local server. */
  private String pointRowAt(int row, String path) {
    // Changes the adapter's item in place; later selections on that row then use the new uri and
    // type.
    AudioItem item = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    item.type = AudioItem.TrackType.URL;
    return item.uri;
  }

  private File cachedFile(String uri) {
    // Derives the cache path the way the service names files, through a throwaway empty map, so it
    // works for URIs that were never downloaded.
    return new File(cache.getFilePath(new AudioCacheMap(null).createFilename(uri)));
  }
}
