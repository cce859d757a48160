// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback: runs once when ffmpeg ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
  void apply(FFmpegSession session);
}
