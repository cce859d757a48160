// Stand-in for FFmpegKit's StatisticsCallback; the app passes none, so it is never called here.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
  void apply(Object statistics);
}
