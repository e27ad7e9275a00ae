/*
 * Builds the authenticated Retrofit by fetching an OkHttpClient and a Moshi from their providers
 * and passing them to AppModule.authedRetrofit. The constructor and create only store the
 * providers. Each get resolves both providers again, client first, and asks AppModule for a new
 * Retrofit.
 */
package uk.co.beltebex.cipher.di;

import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Supplies the @Named("authed") Retrofit from AppModule.authedRetrofit.
 * The component calls the static authedRetrofit method directly.
 */
public final class AppModule_AuthedRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Moshi> moshiProvider;

  public AppModule_AuthedRetrofitFactory(Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider) {
    this.clientProvider = clientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit get() {
    return authedRetrofit(clientProvider.get(), moshiProvider.get());
  }

  public static AppModule_AuthedRetrofitFactory create(Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider) {
    return new AppModule_AuthedRetrofitFactory(clientProvider, moshiProvider);
  }

  public static Retrofit authedRetrofit(OkHttpClient client, Moshi moshi) {
    // A null from AppModule is turned into an exception here instead of being handed on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.authedRetrofit(client, moshi));
  }
}
