/*
 * Supplies React Native's network module with OkHttp clients built from the default provider
 * builder, but with a short connect timeout.
 */
package com.mivadex.app

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class FiniteConnectTimeoutOkHttpFactory(
  private val context: Context,
) : OkHttpClientFactory {
  companion object {
    /**
     * Affects only connection setup; read and write timeouts keep the builder's values.
     */
    const val CONNECT_TIMEOUT_SECONDS = 3L
  }

  override fun createNewNetworkModuleClient(): OkHttpClient =
    OkHttpClientProvider.createClientBuilder(context)
      .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      .build()
}
