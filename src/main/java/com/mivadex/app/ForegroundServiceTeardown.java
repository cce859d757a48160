package com.mivadex.app;

/** Runs every teardown step even if an earlier step throws. */
final class ForegroundServiceTeardown {
  private ForegroundServiceTeardown() {}

  /**
   * Order is fixed: state is updated before the notification closes, and stopSelf always runs
   * last, even if both earlier steps throw.
   */
  static void stop(Runnable updateState, Runnable closeNotification, Runnable stopSelf) {
    try {
      updateState.run();
    } finally {
      try {
        closeNotification.run();
      } finally {
        stopSelf.run();
      }
    }
  }
}
