// Stand-in for React Native's ReactContextBaseJavaModule: the base of every native module.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  /** Constants that JS reads once when the module loads; none by default. */
  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void initialize() {}

  @Override
  public void invalidate() {}

  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
