package com.cyvolor.ajah43;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file or asset. Any of them may be null or "".
 */
public class TrackInfo {
  public String title;
  public String artist;
  public String album;
  public String year;

  /**
   * Reads the tags from a retriever whose data source is set. The year falls back to the first
   * four characters of the date tag (for example "20080101T000000.000Z" gives "2008").
   */
  static TrackInfo from(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    if (info.year == null || info.year.length() == 0) {
      String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
      if (date != null && date.length() >= 4) {
        info.year = date.substring(0, 4);
      }
    }
    return info;
  }
}
