// Stand-in for FFmpegKit's AbstractSession: runs one of Debian's programs (ffmpeg, ffprobe) off the
// calling thread, logs every line it prints in order, and keeps its return code.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public abstract class AbstractSession implements Session {
  private static final AtomicLong ids = new AtomicLong();

  final List<Log> logs = new LinkedList<>();
  final Object logsLock = new Object();
  private final long sessionId = ids.incrementAndGet();
  private final CountDownLatch ended = new CountDownLatch(1);
  private volatile ReturnCode returnCode;
  private volatile String failStackTrace;
  private volatile boolean cancelled;
  private volatile Process process;

  <S extends AbstractSession> S start(String program, String[] arguments, Consumer<S> complete, LogCallback logCallback) {
    @SuppressWarnings("unchecked") S self = (S) this;
    FFmpegKitConfig.register(this);
    Thread thread = new Thread(() -> {
      try {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(new File("/dev/null"));
        FFmpegKitConfig.environment(builder.environment());
        synchronized (this) {
          if (!cancelled) process = builder.start();
        }
        if (process != null) {
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
              // Each printed line becomes one log at AV_LOG_INFO, where FFmpegKit passes on
              // ffmpeg's own level for each message.
              Log log = new Log(sessionId, Level.AV_LOG_INFO, line + "\n");
              synchronized (logsLock) {
                logs.add(log);
              }
              if (logCallback != null) logCallback.apply(log);
            }
          }
          int exit = process.waitFor();
          returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
        } else {
          returnCode = new ReturnCode(ReturnCode.CANCEL);
        }
      } catch (Exception error) {
        if (cancelled) {
          // Destroying the program closes its output under the reader.
          returnCode = new ReturnCode(ReturnCode.CANCEL);
        } else {
          StringWriter trace = new StringWriter();
          error.printStackTrace(new PrintWriter(trace));
          failStackTrace = trace.toString();
        }
      } finally {
        FFmpegKitConfig.unregister(this);
        ended.countDown();
        if (complete != null) complete.accept(self);
      }
    }, program + "-session-" + sessionId);
    thread.setDaemon(true);
    thread.start();
    return self;
  }

  void cancel() {
    synchronized (this) {
      cancelled = true;
      if (process != null) process.destroy();
    }
  }

  @Override public long getSessionId() { return sessionId; }

  @Override public ReturnCode getReturnCode() { return returnCode; }

  @Override public String getFailStackTrace() { return failStackTrace; }

  /** Waits up to waitTimeout ms for the program to end, then joins every line logged so far. */
  @Override
  public String getAllLogsAsString(int waitTimeout) {
    try {
      ended.await(waitTimeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
    StringBuilder text = new StringBuilder();
    synchronized (logsLock) {
      for (Log log : logs) text.append(log.getMessage());
    }
    return text.toString();
  }
}
