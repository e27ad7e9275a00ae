/*
 * Builds CallManager objects for Dagger from eight dependencies, each held behind its own
 * Provider. create and the constructor only store the providers. get resolves all eight and passes
 * them to newInstance, which calls the CallManager constructor. Because values are taken only when
 * get runs, each build can see fresh or shared dependencies, depending on how each binding is
 * scoped. CipherProtocolManager, P2pSignalingClient, TokenStore and Moshi are also dependencies of
 * P2pManager_Factory.
 */
package uk.co.beltebex.cipher.messaging.call;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager;
import uk.co.beltebex.cipher.messaging.p2p.P2pSignalingClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CallManager_Factory implements Factory<CallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CipherApi> apiProvider;

  private final Provider<CipherProtocolManager> protocolProvider;

  private final Provider<P2pSignalingClient> signalingProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<MessagingManager> messagingProvider;

  private final Provider<CallRinger> ringerProvider;

  private final Provider<Moshi> moshiProvider;

  // Only stores the providers without calling them, so creating this factory builds none of the
  // dependencies.
  public CallManager_Factory(Provider<Context> contextProvider, Provider<CipherApi> apiProvider,
      Provider<CipherProtocolManager> protocolProvider,
      Provider<P2pSignalingClient> signalingProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<MessagingManager> messagingProvider, Provider<CallRinger> ringerProvider,
      Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.protocolProvider = protocolProvider;
    this.signalingProvider = signalingProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.messagingProvider = messagingProvider;
    this.ringerProvider = ringerProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public CallManager get() {
    // Providers are called left to right in constructor order, so an exception from any one stops
    // the build before CallManager exists. Nothing is cached here, and each get call makes a new
    // CallManager.
    return newInstance(contextProvider.get(), apiProvider.get(), protocolProvider.get(), signalingProvider.get(), tokenStoreProvider.get(), messagingProvider.get(), ringerProvider.get(), moshiProvider.get());
  }

  public static CallManager_Factory create(Provider<Context> contextProvider,
      Provider<CipherApi> apiProvider, Provider<CipherProtocolManager> protocolProvider,
      Provider<P2pSignalingClient> signalingProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<MessagingManager> messagingProvider, Provider<CallRinger> ringerProvider,
      Provider<Moshi> moshiProvider) {
    return new CallManager_Factory(contextProvider, apiProvider, protocolProvider, signalingProvider, tokenStoreProvider, messagingProvider, ringerProvider, moshiProvider);
  }

  // Lets a caller that already holds resolved values skip the providers. The argument order
  // follows the CallManager constructor.
  public static CallManager newInstance(Context context, CipherApi api,
      CipherProtocolManager protocol, P2pSignalingClient signaling, TokenStore tokenStore,
      MessagingManager messaging, CallRinger ringer, Moshi moshi) {
    return new CallManager(context, api, protocol, signaling, tokenStore, messaging, ringer, moshi);
  }
}
