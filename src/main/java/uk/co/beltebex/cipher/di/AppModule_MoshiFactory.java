package uk.co.beltebex.cipher.di;

import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the Moshi from AppModule.moshi.
 * The component calls the static moshi method directly.
 */
public final class AppModule_MoshiFactory implements Factory<Moshi> {
  @Override
  public Moshi get() {
    return moshi();
  }

  public static AppModule_MoshiFactory create() {
    return new AppModule_MoshiFactory();
  }

  public static Moshi moshi() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.moshi());
  }
}
