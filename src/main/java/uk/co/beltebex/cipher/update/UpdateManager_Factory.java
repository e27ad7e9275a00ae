/*
 * Builds UpdateManager instances from a CipherApi, an OkHttpClient and an Android Context: create
 * wraps the three providers in a factory, get resolves them, and newInstance calls the constructor
 * in that order.
 */
package uk.co.beltebex.cipher.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import uk.co.beltebex.cipher.data.api.CipherApi;

public final class UpdateManager_Factory implements Factory<UpdateManager> {
  private final Provider<CipherApi> apiProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<Context> contextProvider;

  public UpdateManager_Factory(Provider<CipherApi> apiProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.httpClientProvider = httpClientProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public UpdateManager get() {
    // All three providers are resolved again on each call, so whether the client or the API object
    // is shared depends on how each one is bound.
    return newInstance(apiProvider.get(), httpClientProvider.get(), contextProvider.get());
  }

  public static UpdateManager_Factory create(Provider<CipherApi> apiProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<Context> contextProvider) {
    return new UpdateManager_Factory(apiProvider, httpClientProvider, contextProvider);
  }

  public static UpdateManager newInstance(CipherApi api, OkHttpClient httpClient, Context context) {
    return new UpdateManager(api, httpClient, context);
  }
}
