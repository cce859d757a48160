// Stand-in for FFmpegKit's FFprobeKit: runs Debian's ffprobe with the given arguments.
package com.arthenica.ffmpegkit;

public final class FFprobeKit {
  private FFprobeKit() {}

  public static FFprobeSession executeWithArgumentsAsync(
      String[] arguments, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
    return new FFprobeSession().start("ffprobe", arguments, completeCallback::apply, logCallback);
  }
}
