// Stand-in for FFmpegKit's FFmpegKit: runs Debian's ffmpeg with the given arguments, and cancels runs.
package com.arthenica.ffmpegkit;

public final class FFmpegKit {
  private FFmpegKit() {}

  public static FFmpegSession executeWithArgumentsAsync(
      String[] arguments,
      FFmpegSessionCompleteCallback completeCallback,
      LogCallback logCallback,
      StatisticsCallback statisticsCallback) {
    // statisticsCallback is ignored, so no statistics arrive, unlike FFmpegKit.
    return new FFmpegSession().start("ffmpeg", arguments, completeCallback::apply, logCallback);
  }

  public static void cancel(long sessionId) {
    AbstractSession session = (AbstractSession) FFmpegKitConfig.getSession(sessionId);
    if (session != null) session.cancel();
  }

  public static void cancel() {
    for (AbstractSession session : FFmpegKitConfig.liveSessions()) session.cancel();
  }
}
