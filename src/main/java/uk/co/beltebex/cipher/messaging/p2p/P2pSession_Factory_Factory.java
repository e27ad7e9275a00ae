/*
 * Produces P2pSession.Factory objects, the nested Factory class of P2pSession, rather than
 * P2pSession objects themselves. It takes a P2pConnectionFactory, a CipherProtocolManager, a
 * Context and a Moshi from providers when get is called. P2pManager_Factory then takes the
 * resulting object as its sessionFactory dependency.
 */
package uk.co.beltebex.cipher.messaging.p2p;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class P2pSession_Factory_Factory implements Factory<P2pSession.Factory> {
  // Its values come from P2pConnectionFactory_Factory, which builds each one from a Context.
  private final Provider<P2pConnectionFactory> connectionFactoryProvider;

  private final Provider<CipherProtocolManager> protocolProvider;

  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  public P2pSession_Factory_Factory(Provider<P2pConnectionFactory> connectionFactoryProvider,
      Provider<CipherProtocolManager> protocolProvider, Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    this.connectionFactoryProvider = connectionFactoryProvider;
    this.protocolProvider = protocolProvider;
    this.contextProvider = contextProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public P2pSession.Factory get() {
    // Resolves the four providers in constructor order and builds a new P2pSession.Factory on each
    // call. A provider that throws stops the build before the constructor runs.
    return newInstance(connectionFactoryProvider.get(), protocolProvider.get(), contextProvider.get(), moshiProvider.get());
  }

  public static P2pSession_Factory_Factory create(
      Provider<P2pConnectionFactory> connectionFactoryProvider,
      Provider<CipherProtocolManager> protocolProvider, Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    return new P2pSession_Factory_Factory(connectionFactoryProvider, protocolProvider, contextProvider, moshiProvider);
  }

  // Static route for callers holding ready values. The arguments pass unchanged to the nested
  // class's constructor in the same order.
  public static P2pSession.Factory newInstance(P2pConnectionFactory connectionFactory,
      CipherProtocolManager protocol, Context context, Moshi moshi) {
    return new P2pSession.Factory(connectionFactory, protocol, context, moshi);
  }
}
