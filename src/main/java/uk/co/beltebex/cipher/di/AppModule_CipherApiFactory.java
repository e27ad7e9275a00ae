/*
 * Turns a Retrofit from its provider into the CipherApi through AppModule.cipherApi. The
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
 * Supplies the CipherApi from AppModule.cipherApi.
 * The component calls the static cipherApi method directly.
 */
public final class AppModule_CipherApiFactory implements Factory<CipherApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_CipherApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CipherApi get() {
    return cipherApi(retrofitProvider.get());
  }

  public static AppModule_CipherApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_CipherApiFactory(retrofitProvider);
  }

  public static CipherApi cipherApi(Retrofit retrofit) {
    // Throws if AppModule.cipherApi returns null, so consumers never get a null API.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.cipherApi(retrofit));
  }
}
