// Stand-in for React Native's ReactActivity: forwards its lifecycle, results and new intents to the
// React context of the app's host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
  /** The JS component that this activity shows. */
  protected abstract String getMainComponentName();

  private ReactApplicationContext reactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext().onHostResume(this);
  }

  @Override
  protected void onPause() {
    reactContext().onHostPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    reactContext().onHostDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    reactContext().onNewIntent(this, intent);
  }
}
