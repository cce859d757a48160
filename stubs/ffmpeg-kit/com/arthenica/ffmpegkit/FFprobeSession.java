// Stand-in for FFmpegKit's FFprobeSession: one run of Debian's ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {}
