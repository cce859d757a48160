// Stand-in for React Native's JavaOnlyArray: a ReadableArray/WritableArray backed by a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  /** Any other value JS sends (nested maps and arrays already converted). */
  public void add(Object value) { values.add(value); }

  public List<Object> entries() { return values; }
}
