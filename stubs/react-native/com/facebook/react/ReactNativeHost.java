// Stand-in for React Native's ReactNativeHost: creates the context and each package's modules once,
// initializes them, and invalidates them when the app is torn down.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext context;
  private final List<NativeModule> modules = new ArrayList<>();

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /**
   * Builds the context and every package's modules synchronously on first call, whereas React
   * Native's ReactNativeHost creates its context through a ReactInstanceManager.
   */
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (context == null) {
      context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) modules.addAll(reactPackage.createNativeModules(context));
      for (NativeModule module : modules) module.initialize();
    }
    return context;
  }

  public synchronized List<NativeModule> getNativeModules() {
    getReactApplicationContext();
    return new ArrayList<>(modules);
  }

  public synchronized void clear() {
    if (context == null) return;
    for (NativeModule module : modules) module.invalidate();
    modules.clear();
    context.destroy();
    context = null;
  }
}
