/*
 * Supplies LockStore objects built from an Android Context. get() takes the context from its
 * provider and hands it to newInstance, which calls the constructor. Each call constructs a new
 * LockStore.
 */
package uk.co.beltebex.cipher.security;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockStore_Factory implements Factory<LockStore> {
  private final Provider<Context> contextProvider;

  public LockStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LockStore get() {
    return newInstance(contextProvider.get());
  }

  public static LockStore_Factory create(Provider<Context> contextProvider) {
    return new LockStore_Factory(contextProvider);
  }

  public static LockStore newInstance(Context context) {
    return new LockStore(context);
  }
}
