// Stand-in for React Native's ReactApplicationContext: wraps the Application, knows the current
// activity, hands host lifecycle events, activity results and new intents to the modules'
// listeners, and delivers emitted events to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
  private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private volatile RCTDeviceEventEmitter javaScript = (name, data) -> {};
  private volatile boolean active = true;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  /** The JS side that receives every emitted event. */
  public void setJavaScript(RCTDeviceEventEmitter receiver) {
    javaScript = receiver;
  }

  public <T> T getJSModule(Class<T> type) {
    if (type != RCTDeviceEventEmitter.class) throw new IllegalArgumentException(type.getName());
    return type.cast(javaScript);
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  /** Runs at once on the main thread, else posts to the main looper. */
  public void runOnUiQueueThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
    else new Handler(Looper.getMainLooper()).post(runnable);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    currentActivity = new WeakReference<>(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
  }

  /** The React instance is gone: events are no longer delivered. */
  public void destroy() {
    active = false;
  }
}
