/*
 * Supplies the CipherDatabase by passing a Context from its provider to
 * DatabaseModule.cipherDatabase. The constructor and create only keep the provider. Each get calls
 * DatabaseModule again, so sharing one database relies on the @Singleton scope declared there.
 */
package uk.co.beltebex.cipher.di;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import uk.co.beltebex.cipher.data.local.CipherDatabase;

/**
 * Supplies the CipherDatabase from DatabaseModule.cipherDatabase.
 * The component calls the static cipherDatabase method directly.
 */
public final class DatabaseModule_CipherDatabaseFactory implements Factory<CipherDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_CipherDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CipherDatabase get() {
    return cipherDatabase(contextProvider.get());
  }

  public static DatabaseModule_CipherDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_CipherDatabaseFactory(contextProvider);
  }

  public static CipherDatabase cipherDatabase(Context context) {
    // Throws if DatabaseModule returns null instead of handing on a null database.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.cipherDatabase(context));
  }
}
