// Stand-in for FFmpegKit's Level: every line the program prints is logged at one level.
package com.arthenica.ffmpegkit;

public enum Level {
  AV_LOG_INFO
}
