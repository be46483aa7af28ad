package com.cyvolor.ajah43;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(), e.g. to blink a label. */
public class BlinkController {
  private static final long PERIOD_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable loop = new Runnable() {
    public void run() {
      tick.run();
      handler.postDelayed(this, PERIOD_MILLIS);
    }
  };

  public BlinkController(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking; does nothing when already running. */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(loop, PERIOD_MILLIS);
    }
  }

  /** Drops pending ticks. The last tick may have hidden the label, so callers show it again. */
  public void stop() {
    running = false;
    handler.removeCallbacks(loop);
  }
}
