/*
 * Builds UpdateNotifier instances from an Android Context and an UpdateManager: create stores both
 * providers, get resolves them on each call, and newInstance passes them to the constructor.
 */
package uk.co.beltebex.cipher.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateNotifier_Factory implements Factory<UpdateNotifier> {
  private final Provider<Context> contextProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  public UpdateNotifier_Factory(Provider<Context> contextProvider,
      Provider<UpdateManager> updateManagerProvider) {
    this.contextProvider = contextProvider;
    this.updateManagerProvider = updateManagerProvider;
  }

  @Override
  public UpdateNotifier get() {
    // The Context is resolved before the UpdateManager; whether this UpdateManager is the same one
    // the settings view model holds depends on the scope of its binding.
    return newInstance(contextProvider.get(), updateManagerProvider.get());
  }

  public static UpdateNotifier_Factory create(Provider<Context> contextProvider,
      Provider<UpdateManager> updateManagerProvider) {
    return new UpdateNotifier_Factory(contextProvider, updateManagerProvider);
  }

  public static UpdateNotifier newInstance(Context context, UpdateManager updateManager) {
    return new UpdateNotifier(context, updateManager);
  }
}
