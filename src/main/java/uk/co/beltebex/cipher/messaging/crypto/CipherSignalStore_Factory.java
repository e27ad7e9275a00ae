/*
 * Builds CipherSignalStore objects on top of a KeyValueBackend that a provider supplies. The
 * backend is resolved only inside get, and each call constructs a new store.
 */
package uk.co.beltebex.cipher.messaging.crypto;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CipherSignalStore_Factory implements Factory<CipherSignalStore> {
  // Supplies the KeyValueBackend handed to the CipherSignalStore constructor, despite its field
  // name.
  private final Provider<KeyValueBackend> prefsProvider;

  public CipherSignalStore_Factory(Provider<KeyValueBackend> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public CipherSignalStore get() {
    return newInstance(prefsProvider.get());
  }

  public static CipherSignalStore_Factory create(Provider<KeyValueBackend> prefsProvider) {
    return new CipherSignalStore_Factory(prefsProvider);
  }

  public static CipherSignalStore newInstance(KeyValueBackend prefs) {
    return new CipherSignalStore(prefs);
  }
}
