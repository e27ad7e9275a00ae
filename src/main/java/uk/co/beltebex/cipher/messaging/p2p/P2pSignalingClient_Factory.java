/*
 * Builds P2pSignalingClient objects from an OkHttpClient, a TokenStore and a Moshi, each held as a
 * provider. get resolves the three in order and passes them to newInstance. The result is a
 * dependency of both CallManager_Factory and P2pManager_Factory, so whether those managers share
 * one client depends on this binding's scope.
 */
package uk.co.beltebex.cipher.messaging.p2p;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import uk.co.beltebex.cipher.auth.TokenStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class P2pSignalingClient_Factory implements Factory<P2pSignalingClient> {
  // Supplies the OkHttp client passed to P2pSignalingClient. No other factory shown here asks for
  // an OkHttpClient.
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<Moshi> moshiProvider;

  public P2pSignalingClient_Factory(Provider<OkHttpClient> clientProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Moshi> moshiProvider) {
    this.clientProvider = clientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public P2pSignalingClient get() {
    // Each call resolves all three providers again and constructs a new P2pSignalingClient,
    // caching nothing.
    return newInstance(clientProvider.get(), tokenStoreProvider.get(), moshiProvider.get());
  }

  public static P2pSignalingClient_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Moshi> moshiProvider) {
    return new P2pSignalingClient_Factory(clientProvider, tokenStoreProvider, moshiProvider);
  }

  // Passes client, token store and Moshi straight to the constructor in the same order.
  public static P2pSignalingClient newInstance(OkHttpClient client, TokenStore tokenStore,
      Moshi moshi) {
    return new P2pSignalingClient(client, tokenStore, moshi);
  }
}
