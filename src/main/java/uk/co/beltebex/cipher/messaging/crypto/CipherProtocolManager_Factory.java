/*
 * Builds CipherProtocolManager objects from a CipherSignalStore and a TokenStore, both held as
 * providers. get resolves them store first, then token store, and passes them to newInstance.
 * CipherSignalStore is itself built by CipherSignalStore_Factory in this package.
 */
package uk.co.beltebex.cipher.messaging.crypto;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CipherProtocolManager_Factory implements Factory<CipherProtocolManager> {
  private final Provider<CipherSignalStore> storeProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public CipherProtocolManager_Factory(Provider<CipherSignalStore> storeProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.storeProvider = storeProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public CipherProtocolManager get() {
    // Each call asks both providers again and builds a new CipherProtocolManager. If the store
    // provider throws, the token store is never asked.
    return newInstance(storeProvider.get(), tokenStoreProvider.get());
  }

  public static CipherProtocolManager_Factory create(Provider<CipherSignalStore> storeProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new CipherProtocolManager_Factory(storeProvider, tokenStoreProvider);
  }

  // Passes its arguments straight to the constructor in the same order, with no checks of its own.
  public static CipherProtocolManager newInstance(CipherSignalStore store,
      TokenStore tokenStore) {
    return new CipherProtocolManager(store, tokenStore);
  }
}
