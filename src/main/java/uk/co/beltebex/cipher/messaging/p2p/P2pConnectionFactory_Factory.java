/*
 * Creates P2pConnectionFactory objects from a Context held behind a Provider.
 * P2pSession_Factory_Factory in this package asks for a P2pConnectionFactory as its first
 * dependency.
 */
package uk.co.beltebex.cipher.messaging.p2p;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class P2pConnectionFactory_Factory implements Factory<P2pConnectionFactory> {
  private final Provider<Context> contextProvider;

  public P2pConnectionFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public P2pConnectionFactory get() {
    // Resolves the Context only at this point and builds a new P2pConnectionFactory on every call,
    // keeping no reference to it.
    return newInstance(contextProvider.get());
  }

  public static P2pConnectionFactory_Factory create(Provider<Context> contextProvider) {
    return new P2pConnectionFactory_Factory(contextProvider);
  }

  public static P2pConnectionFactory newInstance(Context context) {
    return new P2pConnectionFactory(context);
  }
}
