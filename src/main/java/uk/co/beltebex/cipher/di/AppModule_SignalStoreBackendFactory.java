/*
 * Supplies the KeyValueBackend that holds the signal store's data, built by
 * AppModule.signalStoreBackend from an Android Context. The constructor and create only keep the
 * Context provider. Each get fetches the Context and asks AppModule for a backend.
 */
package uk.co.beltebex.cipher.di;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import uk.co.beltebex.cipher.messaging.crypto.KeyValueBackend;

/**
 * Supplies the KeyValueBackend from AppModule.signalStoreBackend.
 * The component calls the static signalStoreBackend method directly.
 */
public final class AppModule_SignalStoreBackendFactory implements Factory<KeyValueBackend> {
  private final Provider<Context> contextProvider;

  public AppModule_SignalStoreBackendFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public KeyValueBackend get() {
    return signalStoreBackend(contextProvider.get());
  }

  public static AppModule_SignalStoreBackendFactory create(Provider<Context> contextProvider) {
    return new AppModule_SignalStoreBackendFactory(contextProvider);
  }

  public static KeyValueBackend signalStoreBackend(Context context) {
    // checkNotNullFromProvides throws when AppModule returns null, so the store never receives a
    // null backend.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.signalStoreBackend(context));
  }
}
