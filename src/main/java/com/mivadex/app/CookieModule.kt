package com.mivadex.app

import android.webkit.CookieManager
import android.webkit.WebSettings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Exposes WebView's cookies and default user agent to JS; failures resolve to an empty string.
class CookieModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "CookieModule"

  @ReactMethod
  fun getCookie(url: String, promise: Promise) {
    try {
      // CookieManager returns null when no cookies match the URL; that case resolves to an empty
      // string.
      promise.resolve(CookieManager.getInstance().getCookie(url) ?: "")
    } catch (error: Exception) {
      promise.resolve("")
    }
  }

  @ReactMethod
  fun getUserAgent(promise: Promise) {
    try {
      // Any exception resolves to an empty string, so JS cannot tell a failure apart from an empty
      // user agent.
      promise.resolve(WebSettings.getDefaultUserAgent(reactApplicationContext))
    } catch (error: Exception) {
      promise.resolve("")
    }
  }

  // Writes WebView's in-memory cookies out to persistent storage.
  @ReactMethod
  fun flush() {
    try {
      // Errors are ignored, and this method returns nothing to JS.
      CookieManager.getInstance().flush()
    } catch (error: Exception) {
    }
  }
}
