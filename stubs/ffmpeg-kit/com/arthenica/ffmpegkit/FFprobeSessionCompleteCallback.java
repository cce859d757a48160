// Stand-in for FFmpegKit's FFprobeSessionCompleteCallback: runs once when ffprobe ends.
package com.arthenica.ffmpegkit;

public interface FFprobeSessionCompleteCallback {
  void apply(FFprobeSession session);
}
