package com.zenlavo.nonstop.EDM.music2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given tick on the main thread every half second from start() until stop(). The audio
 * screens flip their elapsed-time view on each tick, so a paused track's time blinks.
 */
final class BlinkController {

  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  BlinkController(final Runnable blink) {
    tick = new Runnable() {
      @Override
      public void run() {
        blink.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  /** Starts the ticks; a second start keeps one series of them. */
  void start() {
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MILLIS);
  }

  void stop() {
    handler.removeCallbacks(tick);
  }
}
