// Stand-in for FFmpegKit's LogCallback: receives each line as the program prints it.
package com.arthenica.ffmpegkit;

public interface LogCallback {
  void apply(Log log);
}
