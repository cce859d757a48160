// Stand-in for React Native's ReadableArray: an array that JS passed in.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  String getString(int index);

  double getDouble(int index);

  ReadableMap getMap(int index);
}
