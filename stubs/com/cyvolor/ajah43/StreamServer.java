// Stand-in for a live-stream server (not part of the app): see the class comment below.
package com.cyvolor.ajah43;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for a live-stream server (not part of the app): a small Shoutcast-v1-style server on
 * localhost, so the stream track-info lookup runs here. It streams an endless 440 Hz tone (WAV, 8000
 * samples/s, 16-bit mono: 128 kbit/s) to every client, except that a browser-like client (a
 * User-Agent containing "Mozilla") asking for /7.html gets the status page
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>},
 * computed from the server's own state.
 * Start: {@code java -cp target/classes com.cyvolor.ajah43.StreamServer 8765}
 */
public final class StreamServer implements Closeable {
  static final int BITRATE = 128;
  static final int MAX_LISTENERS = 32;
  static final String SONG_TITLE = "Test tone, 440 Hz";
  private static final int SAMPLE_RATE = 8000;
  /** One second of the tone: 440 whole periods, so it loops without a click. */
  private static final byte[] TONE = tone(440);
  /** A tenth of a second is sent every 100 ms, so the stream runs at its bitrate. */
  private static final int CHUNK = TONE.length / 10;

  private final ServerSocket serverSocket;
  /** The clients now receiving the stream. */
  private final List<Socket> listeners = new ArrayList<>();
  private int peakListeners;

  /** Serves on the port (0: any free port) of the loopback address until closed. */
  public StreamServer(int port) throws IOException {
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept, "StreamServer");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      try {
        Socket client = serverSocket.accept();
        Thread thread = new Thread(() -> serve(client), "StreamServer client");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        // Closed.
      }
    }
  }

  private void serve(Socket client) {
    try (Socket socket = client) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String[] request = String.valueOf(in.readLine()).split(" ");
      String userAgent = "";
      for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
        if (line.toLowerCase(Locale.ROOT).startsWith("user-agent:")) {
          userAgent = line.substring("user-agent:".length()).trim();
        }
      }
      OutputStream out = socket.getOutputStream();
      if (userAgent.contains("Mozilla") && request.length > 1 && request[1].equals("/7.html")) {
        byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + page.length + "\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        out.write(page);
      } else {
        stream(socket, out);
      }
    } catch (IOException | InterruptedException e) {
      // The client went away.
    }
  }

  private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
    synchronized (listeners) {
      listeners.add(socket);
      peakListeners = Math.max(peakListeners, listeners.size());
    }
    try {
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Stream server stand-in\r\nicy-br: " + BITRATE + "\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.write(wavHeader());
      for (int at = 0; ; at = (at + CHUNK) % TONE.length) {
        out.write(TONE, at, CHUNK);
        out.flush();
        Thread.sleep(100);
      }
    } finally {
      synchronized (listeners) {
        listeners.remove(socket);
      }
    }
  }

  /** The 7.html line, in the Shoutcast v1 order; the stream is on air while the server runs. */
  private String status() {
    synchronized (listeners) {
      Set<InetAddress> unique = new HashSet<>();
      for (Socket listener : listeners) {
        unique.add(listener.getInetAddress());
      }
      return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + SONG_TITLE;
    }
  }

  /** A WAV header whose sizes say "unknown length", as for a stream. */
  private static byte[] wavHeader() {
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
    header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
    header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
    return header.array();
  }

  private static byte[] tone(int hertz) {
    ByteBuffer samples = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < SAMPLE_RATE; i++) {
      samples.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
    }
    return samples.array();
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
    synchronized (listeners) {
      for (Socket listener : listeners) {
        listener.close();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("Stream server stand-in on http://localhost:" + server.getPort() + "/ (status page: /7.html)");
    Thread.currentThread().join();
  }
}
