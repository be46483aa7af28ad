package com.cyvolor.ajah43;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request at a time. Broadcasts
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS (extra.PROGRESS_BYTES, extra.TOTAL_BYTES; total -1
 * when unknown), then DOWNLOADED (with all the request extras), CANCELLED or ERROR
 * (extra.ERROR_MESSAGE); each with FROM_URI, TO_PATH and extra.AUDIO_CACHE_FILENAME.
 * Action FileDownloader.action.CANCEL (FROM_URI, TIMESTAMP) stops the downloads of that URI
 * requested at or before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
  private static final String PREFIX = "com.example.audioapp.";
  private static final String EXTRA = PREFIX + "extra.";
  private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
  private static final int CONNECT_TIMEOUT_MS = 15000;
  private static final int READ_TIMEOUT_MS = 30000;
  private static final long PROGRESS_INTERVAL_MS = 500;

  /** Latest cancel time per URI, written on the main thread and read by the download. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * A cancel is recorded at once, or it would wait in the queue behind the download it cancels. It
   * still goes through the queue (as a no-op), so the service stops only once the queue is empty.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (ACTION_CANCEL.equals(intent.getAction())) {
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
          intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (ACTION_CANCEL.equals(request.getAction())) {
      return;
    }
    String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
    File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
    if (isCancelled(request)) {
      send(reply("CANCELLED", request));
      return;
    }
    send(reply("DOWNLOADING", request));
    if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
      send(downloaded(request));
      return;
    }
    File part = new File(target.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      if (code / 100 != 2) {
        send(error(request, "HTTP " + code + " " + connection.getResponseMessage()));
        return;
      }
      // For example "text/html; charset=utf-8" is rejected when "text/html" is unacceptable.
      String type = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        send(error(request, "unacceptable content type " + type));
        return;
      }
      long total = connection.getContentLength();
      long bytes = 0;
      long lastProgress = 0;
      boolean cancelled = false;
      target.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
          if (isCancelled(request)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, n);
          bytes += n;
          long now = SystemClock.elapsedRealtime();
          if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
            lastProgress = now;
            send(reply("PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
          }
        }
      }
      if (cancelled) {
        part.delete();
        send(reply("CANCELLED", request));
        return;
      }
      if (!part.renameTo(target)) {
        throw new IOException("cannot write " + target);
      }
      send(downloaded(request));
    } catch (IOException | RuntimeException e) {
      part.delete();
      send(error(request, e.toString()));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private boolean isCancelled(Intent request) {
    Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
    return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  private static Intent reply(String event, Intent request) {
    Intent reply = new Intent(PREFIX + "FileDownloader.broadcast." + event);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
    reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
    reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    return reply;
  }

  /** Echoes every request extra (AUTOPLAY, AUTOPLAY_INTENT...): the service forwards them. */
  private static Intent downloaded(Intent request) {
    return reply("DOWNLOADED", request).putExtras(request.getExtras());
  }

  private static Intent error(Intent request, String message) {
    return reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message);
  }

  private void send(Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
