// Stand-in for React Native's OkHttpClientProvider: keeps the factory set at start and builds the JS
// network client from it.
package com.facebook.react.modules.network;

import android.content.Context;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static OkHttpClientFactory factory;

  private OkHttpClientProvider() {}

  public static void setOkHttpClientFactory(OkHttpClientFactory clientFactory) {
    factory = clientFactory;
  }

  public static OkHttpClient createClient(Context context) {
    return factory != null ? factory.createNewNetworkModuleClient() : createClientBuilder(context).build();
  }

  /** The default builder sets no timeouts: 0 means none. */
  public static OkHttpClient.Builder createClientBuilder(Context context) {
    return new OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS);
  }
}
