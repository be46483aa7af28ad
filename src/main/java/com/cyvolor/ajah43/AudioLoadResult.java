package com.cyvolor.ajah43;

/**
 * Status of one live stream, as a Shoutcast v1 server reports it in /7.html: one CSV line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class AudioLoadResult {
  private static final AudioLoadResult EMPTY = new AudioLoadResult(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  /** 0 = offline, anything else = online. */
  public final int streamStatus;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  /** kbit/s */
  public final int bitrate;
  private final String songTitle;

  private AudioLoadResult(int currentListeners, int streamStatus, int peakListeners,
      int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /** The song now playing; "" when there is none, never null. */
  public String getSongTitle() {
    return songTitle;
  }

  /** The one "no status" result: callers compare with ==. */
  public static AudioLoadResult empty() {
    return EMPTY;
  }

  /**
   * Parses a /7.html page: the text between body tags, split on "," into at most 7 fields, the
   * song title being the rest of the line (it may hold commas). For example
   * "<html><body>3,1,10,100,2,128,Artist - Song</body></html>" gives 3 current listeners, online,
   * peak 10, max 100, 2 unique, 128 kbit/s and "Artist - Song".
   * Returns null when the page is not such a status page.
   */
  static AudioLoadResult parse(String page) {
    String lower = page.toLowerCase(java.util.Locale.ROOT);
    int start = lower.indexOf("<body>");
    int end = start < 0 ? -1 : lower.indexOf("</body>", start);
    if (end < 0) {
      return null;
    }
    String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 6) {
      return null;
    }
    int[] numbers = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        numbers[i] = Integer.parseInt(fields[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    String title = fields.length == 7 ? fields[6].trim() : "";
    return new AudioLoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
        numbers[5], title);
  }
}
