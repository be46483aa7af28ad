package com.cyvolor.ajah43;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's player preferences. */
public class PodcastPreferences {
  private static final String PREFS_NAME = "com.cyvolor.ajah43.PodcastPreferences";
  private static final String PLAYER_TYPE = "PLAYER_TYPE";

  /** The stored player type, STREAM when none is stored. */
  public static PlayerType getPlayerType(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
