/*
 * Builds the plain Retrofit by fetching an OkHttpClient and a Moshi from their providers and
 * passing them to AppModule.plainRetrofit. The constructor and create only store the providers.
 * Each get resolves both providers again, client first, and asks AppModule for a new Retrofit.
 */
package uk.co.beltebex.cipher.di;

import com.squareup.moshi.Moshi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Supplies the @Named("plain") Retrofit from AppModule.plainRetrofit.
 * The component calls the static plainRetrofit method directly.
 */
public final class AppModule_PlainRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Moshi> moshiProvider;

  public AppModule_PlainRetrofitFactory(Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider) {
    this.clientProvider = clientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit get() {
    return plainRetrofit(clientProvider.get(), moshiProvider.get());
  }

  public static AppModule_PlainRetrofitFactory create(Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider) {
    return new AppModule_PlainRetrofitFactory(clientProvider, moshiProvider);
  }

  public static Retrofit plainRetrofit(OkHttpClient client, Moshi moshi) {
    // Throws if AppModule.plainRetrofit returns null instead of handing on a null Retrofit.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.plainRetrofit(client, moshi));
  }
}
