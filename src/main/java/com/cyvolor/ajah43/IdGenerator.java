package com.cyvolor.ajah43;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents whose intents differ only in extras are matched
 * and reused, so each one gets a code of its own.
 */
public class IdGenerator {
  private static final AtomicInteger counter = new AtomicInteger();

  /** A new number on every call, from any thread. */
  public static int next() {
    return counter.incrementAndGet();
  }
}
