// Stand-in for FFmpegKit's Session: one run of Debian's ffmpeg or ffprobe program.
package com.arthenica.ffmpegkit;

public interface Session {
  long getSessionId();

  ReturnCode getReturnCode();

  String getAllLogsAsString(int waitTimeout);

  String getFailStackTrace();
}
