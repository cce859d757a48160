// Stand-in for FFmpegKit's FFmpegKitConfig: finds live sessions, and sets up fonts for later runs by
// writing a fontconfig file that the programs are given.
package com.arthenica.ffmpegkit;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FFmpegKitConfig {
  private static final Map<Long, AbstractSession> sessions = new ConcurrentHashMap<>();
  private static volatile String fontconfigFile;

  private FFmpegKitConfig() {}

  public static Session getSession(long sessionId) {
    return sessions.get(sessionId);
  }

  public static void setFontDirectoryList(Context context, List<String> fontDirectoryList, Map<String, String> fontNameMapping) {
    StringBuilder config = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n");
    for (String directory : fontDirectoryList) config.append("  <dir>").append(xml(directory)).append("</dir>\n");
    // A null fontNameMapping throws NullPointerException here, where FFmpegKit skips the mapping.
    for (Map.Entry<String, String> alias : fontNameMapping.entrySet()) {
      config.append("  <match target=\"pattern\"><test qual=\"any\" name=\"family\"><string>")
          .append(xml(alias.getKey()))
          .append("</string></test><edit name=\"family\" mode=\"assign\" binding=\"same\"><string>")
          .append(xml(alias.getValue()))
          .append("</string></edit></match>\n");
    }
    config.append("</fontconfig>\n");
    File file = new File(context.getCacheDir(), "fontconfig/fonts.conf");
    try {
      Files.createDirectories(file.getParentFile().toPath());
      Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException error) {
      throw new IllegalStateException("Unable to write " + file, error);
    }
    fontconfigFile = file.getAbsolutePath();
  }

  private static String xml(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static void environment(Map<String, String> environment) {
    if (fontconfigFile != null) environment.put("FONTCONFIG_FILE", fontconfigFile);
  }

  static void register(AbstractSession session) {
    sessions.put(session.getSessionId(), session);
  }

  static void unregister(AbstractSession session) {
    sessions.remove(session.getSessionId());
  }

  static List<AbstractSession> liveSessions() {
    return new ArrayList<>(sessions.values());
  }
}
