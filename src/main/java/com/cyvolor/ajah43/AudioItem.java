package com.cyvolor.ajah43;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The fields are read directly and may be null: an item built from the
 * resource arrays has a uri, title, description and type; artist, album and year are only known
 * once tags have been read.
 */
public class AudioItem implements Parcelable {

  /**
   * The kind of a track, named in the resource arrays AudioNNNNNN_track_types by the lower-case
   * constant name: "asset", "url", "stream" or "m3u".
   */
  public enum TrackType {
    /** A file in the APK's assets, opened as folder + "/" + uri. */
    ASSET,
    /** A remote audio file (http or https) that may be downloaded into the cache. */
    URL,
    /** A live radio stream: never downloaded, its info comes from the stream server. */
    STREAM,
    /** A playlist file (asset or http URL) naming a track; the expander resolves the entry to it. */
    M3U;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    /**
     * The type a track-types entry names. An unknown or missing name is taken from the uri:
     * http or https gives URL, anything else ASSET.
     */
    public static TrackType of(String name, String uri) {
      for (TrackType type : values()) {
        if (type.name().toLowerCase(Locale.ROOT).equals(name)) {
          return type;
        }
      }
      String lowerUri = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
      return lowerUri.startsWith("http://") || lowerUri.startsWith("https://") ? URL : ASSET;
    }
  }

  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public String uri;
  /** Never null. */
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /** A placeholder for "no track": it is the same track as no real item. */
  public static AudioItem empty() {
    return new AudioItem(null, null, null, TrackType.ASSET);
  }

  /** The uri is a network address: remote files and live streams. */
  public boolean isRemote() {
    return type == TrackType.URL || type == TrackType.STREAM;
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** The track may be downloaded into the cache (live streams may not). */
  public boolean isDownloadable() {
    return type == TrackType.URL;
  }

  /** Same uri and type. An item without a uri (such as empty()) is the same track as nothing. */
  public boolean isSameTrack(AudioItem other) {
    return other != null && uri != null && uri.equals(other.uri) && type == other.type;
  }

  /** Null-safe isSameTrack: false when either item is null. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameTrack(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
              TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
