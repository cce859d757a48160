/*
 * Supplies the React Native host, which registers the modules MainPackage builds. When the process
 * starts, it also sets FiniteConnectTimeoutOkHttpFactory as the client factory for
 * OkHttpClientProvider.
 */
package com.mivadex.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.modules.network.OkHttpClientProvider

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(MainPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host

  override fun onCreate() {
    super.onCreate()
    // This runs in Application.onCreate, before any activity exists, so the factory is already set
    // when React Native's networking first asks OkHttpClientProvider for a client.
    OkHttpClientProvider.setOkHttpClientFactory(FiniteConnectTimeoutOkHttpFactory(this))
  }
}
