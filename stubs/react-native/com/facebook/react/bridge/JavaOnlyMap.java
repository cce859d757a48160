// Stand-in for React Native's JavaOnlyMap: a ReadableMap/WritableMap backed by a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  /**
   * Backed by a LinkedHashMap, so keys keep insertion order; React Native's JavaOnlyMap uses a
   * HashMap, whose order is not defined.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return values.get(name) == null; }
  @Override public String getString(String name) { return (String) values.get(name); }
  @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
  @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
  @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
  @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
  @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
  @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

  /** Any other value JS sends (nested maps and arrays already converted). */
  public void put(String key, Object value) { values.put(key, value); }

  public Map<String, Object> entries() { return values; }
}
