package com.cyvolor.ajah43;

/**
 * Told of every change to a cache record: key is the track URI, state its state after the change.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState state);
}
