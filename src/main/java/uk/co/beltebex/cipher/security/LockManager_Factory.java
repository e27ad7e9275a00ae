/*
 * Supplies LockManager objects. get() takes one LockStore from its provider and passes it through
 * newInstance to the LockManager constructor. Nothing is cached here, so each get() builds a new
 * LockManager.
 */
package uk.co.beltebex.cipher.security;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockManager_Factory implements Factory<LockManager> {
  private final Provider<LockStore> lockStoreProvider;

  public LockManager_Factory(Provider<LockStore> lockStoreProvider) {
    this.lockStoreProvider = lockStoreProvider;
  }

  @Override
  public LockManager get() {
    return newInstance(lockStoreProvider.get());
  }

  public static LockManager_Factory create(Provider<LockStore> lockStoreProvider) {
    return new LockManager_Factory(lockStoreProvider);
  }

  public static LockManager newInstance(LockStore lockStore) {
    return new LockManager(lockStore);
  }
}
