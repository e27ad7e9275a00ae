/*
 * Builds P2pManager objects from eight dependencies, each held behind its own Provider. get
 * resolves them in constructor order and passes them to newInstance, which calls the P2pManager
 * constructor. The signaling client, protocol manager, token store and Moshi are also asked for by
 * CallManager_Factory. Whether the two managers share those objects depends on how each binding is
 * scoped, not on anything in this class.
 */
package uk.co.beltebex.cipher.messaging.p2p;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.data.local.MessageDao;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class P2pManager_Factory implements Factory<P2pManager> {
  private final Provider<P2pSignalingClient> signalingProvider;

  private final Provider<CipherProtocolManager> protocolProvider;

  private final Provider<MessagingManager> messagingProvider;

  private final Provider<CipherApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  // Yields a P2pSession.Factory, itself built by P2pSession_Factory_Factory from a connection
  // factory, protocol manager, Context and Moshi, rather than any P2pSession.
  private final Provider<P2pSession.Factory> sessionFactoryProvider;

  // The only dependency of P2pManager that reads local message storage directly.
  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<Moshi> moshiProvider;

  public P2pManager_Factory(Provider<P2pSignalingClient> signalingProvider,
      Provider<CipherProtocolManager> protocolProvider,
      Provider<MessagingManager> messagingProvider, Provider<CipherApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<P2pSession.Factory> sessionFactoryProvider,
      Provider<MessageDao> messageDaoProvider, Provider<Moshi> moshiProvider) {
    this.signalingProvider = signalingProvider;
    this.protocolProvider = protocolProvider;
    this.messagingProvider = messagingProvider;
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.sessionFactoryProvider = sessionFactoryProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public P2pManager get() {
    // All eight providers are called before the constructor runs, so a failure in any provider
    // leaves no partly built P2pManager. Each call returns a new instance.
    return newInstance(signalingProvider.get(), protocolProvider.get(), messagingProvider.get(), apiProvider.get(), tokenStoreProvider.get(), sessionFactoryProvider.get(), messageDaoProvider.get(), moshiProvider.get());
  }

  public static P2pManager_Factory create(Provider<P2pSignalingClient> signalingProvider,
      Provider<CipherProtocolManager> protocolProvider,
      Provider<MessagingManager> messagingProvider, Provider<CipherApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<P2pSession.Factory> sessionFactoryProvider,
      Provider<MessageDao> messageDaoProvider, Provider<Moshi> moshiProvider) {
    return new P2pManager_Factory(signalingProvider, protocolProvider, messagingProvider, apiProvider, tokenStoreProvider, sessionFactoryProvider, messageDaoProvider, moshiProvider);
  }

  // The argument order follows the P2pManager constructor; no argument is checked or changed on
  // the way through.
  public static P2pManager newInstance(P2pSignalingClient signaling,
      CipherProtocolManager protocol, MessagingManager messaging, CipherApi api,
      TokenStore tokenStore, P2pSession.Factory sessionFactory, MessageDao messageDao,
      Moshi moshi) {
    return new P2pManager(signaling, protocol, messaging, api, tokenStore, sessionFactory, messageDao, moshi);
  }
}
