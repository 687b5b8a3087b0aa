package com.zalviren.cover.cancellation;

import java.util.concurrent.Future;

/**
 * Cancels running work of any kind. {@code org.aspectj.lang.Aspects.aspectOf} finds the one
 * instance through {@link #aspectOf()}.
 */
public final class CancelAspect {

  /**
   * Created when the class loads, so aspectOf never returns null.
   */
  private static final CancelAspect INSTANCE = new CancelAspect();

  private CancelAspect() {
  }

  public static CancelAspect aspectOf() {
    return INSTANCE;
  }

  /** Cancels a Cancellable, and a Future with interruption; anything else is left alone. */
  public void cancel(final Object work) {
    // A Cancellable that is also a Future is cancelled only as a Cancellable; null matches neither
    // check.
    if (work instanceof Cancellable) {
      ((Cancellable) work).cancel();
    } else if (work instanceof Future) {
      ((Future<?>) work).cancel(true);
    }
  }
}
