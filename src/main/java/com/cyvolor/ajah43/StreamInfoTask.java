package com.cyvolor.ajah43;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up the status of a live stream on its Shoutcast v1 status page (scheme://host[:port]/7.html)
 * in the background. execute(uri) takes the stream URL.
 */
public class StreamInfoTask extends InfoTask<String, AudioLoadResult> {
  /** The reply could not be parsed as a 7.html page (permanent). */
  static final int ERROR_UNPARSABLE = -1;
  /** I/O error or timeout (transient). */
  static final int ERROR_IO = -2;
  /** No usable status page: bad URL, HTTP error or not HTML (permanent). */
  static final int ERROR_NO_STATUS_PAGE = -3;

  /** A v1 server sends the audio stream instead of the page to clients that are not browsers. */
  private static final String USER_AGENT =
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)"
          + " Chrome/120.0 Safari/537.36";
  private static final int TIMEOUT_MS = 10000;
  /** The page is one short line; more than this is not a status page. */
  private static final int MAX_PAGE_BYTES = 64 * 1024;

  /** Both run on the UI thread, and never after cancel. */
  public interface ItemCallback {
    /** The stream status, or AudioLoadResult.empty() after a failure. */
    void onLoaded(AudioLoadResult result);

    /** A failure for the uri given to execute; called before onLoaded(AudioLoadResult.empty()). */
    void onError(String uri, int code);
  }

  private final ItemCallback callback;
  private String uri;
  private int errorCode;

  public StreamInfoTask(ItemCallback callback) {
    this.callback = callback;
  }

  @Override
  protected AudioLoadResult doInBackground(String... uris) {
    uri = uris[0];
    URL statusUrl;
    try {
      URL streamUrl = new URL(uri);
      String scheme = streamUrl.getProtocol();
      if (!"http".equals(scheme) && !"https".equals(scheme) || streamUrl.getHost().length() == 0) {
        errorCode = ERROR_NO_STATUS_PAGE;
        return null;
      }
      // For example "http://radio.example:8000/;stream.mp3" gives "http://radio.example:8000/7.html".
      statusUrl = new URL(scheme, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
    } catch (MalformedURLException e) {
      errorCode = ERROR_NO_STATUS_PAGE;
      return null;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) statusUrl.openConnection();
      connection.setRequestProperty("User-Agent", USER_AGENT);
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      String contentType = connection.getContentType();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || contentType != null && !contentType.toLowerCase(java.util.Locale.ROOT).contains("html")) {
        errorCode = ERROR_NO_STATUS_PAGE;
        return null;
      }
      AudioLoadResult result = AudioLoadResult.parse(readPage(connection, contentType));
      if (result == null) {
        errorCode = ERROR_UNPARSABLE;
      }
      return result;
    } catch (IOException e) {
      errorCode = ERROR_IO;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Reads at most MAX_PAGE_BYTES, decoded with the charset of the content type (default UTF-8). */
  private static String readPage(HttpURLConnection connection, String contentType)
      throws IOException {
    String charset = "UTF-8";
    int at = contentType == null ? -1 : contentType.toLowerCase(java.util.Locale.ROOT).indexOf("charset=");
    if (at >= 0) {
      charset = contentType.substring(at + "charset=".length()).split(";")[0].trim().replace("\"", "");
    }
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      byte[] buffer = new byte[4096];
      int n;
      while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0) {
        page.write(buffer, 0, n);
      }
    }
    return page.toString(charset);
  }

  /** Not called after cancel: AsyncTask calls onCancelled instead. */
  @Override
  protected void onPostExecute(AudioLoadResult result) {
    if (result == null) {
      callback.onError(uri, errorCode);
      callback.onLoaded(AudioLoadResult.empty());
    } else {
      callback.onLoaded(result);
    }
  }
}
