// Stand-in for FFmpegKit's FFmpegSession: one run of Debian's ffmpeg.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {}
