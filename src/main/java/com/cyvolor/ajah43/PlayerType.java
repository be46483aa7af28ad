package com.cyvolor.ajah43;

/** How tracks are played. Intents carry it as PLAYER_TYPE by ordinal, so STREAM is 0. */
public enum PlayerType {
  STREAM
}
