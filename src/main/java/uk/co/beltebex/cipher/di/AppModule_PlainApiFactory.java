/*
 * Turns a Retrofit from its provider into the plain CipherApi through AppModule.plainApi. The
 * constructor and create only keep the provider. Each get fetches the Retrofit again and asks
 * AppModule for an API.
 */
package uk.co.beltebex.cipher.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;
import uk.co.beltebex.cipher.data.api.CipherApi;

/**
 * Supplies the @Named("plain") CipherApi from AppModule.plainApi.
 * The component calls the static plainApi method directly.
 */
public final class AppModule_PlainApiFactory implements Factory<CipherApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_PlainApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CipherApi get() {
    return plainApi(retrofitProvider.get());
  }

  public static AppModule_PlainApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_PlainApiFactory(retrofitProvider);
  }

  public static CipherApi plainApi(Retrofit retrofit) {
    // Throws if AppModule.plainApi returns null, so consumers never get a null API.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.plainApi(retrofit));
  }
}
