/*
 * Builds the plain OkHttpClient from just a logging interceptor through AppModule.plainClient.
 * Unlike the authenticated client, it needs no auth interceptor or authenticator. The constructor
 * and create only store the provider. Each get fetches the interceptor again and asks AppModule
 * for a client.
 */
package uk.co.beltebex.cipher.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Supplies the @Named("plain") OkHttpClient from AppModule.plainClient.
 * The component calls the static plainClient method directly.
 */
public final class AppModule_PlainClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> loggingProvider;

  public AppModule_PlainClientFactory(Provider<HttpLoggingInterceptor> loggingProvider) {
    this.loggingProvider = loggingProvider;
  }

  @Override
  public OkHttpClient get() {
    return plainClient(loggingProvider.get());
  }

  public static AppModule_PlainClientFactory create(Provider<HttpLoggingInterceptor> loggingProvider) {
    return new AppModule_PlainClientFactory(loggingProvider);
  }

  public static OkHttpClient plainClient(HttpLoggingInterceptor logging) {
    // A null client from AppModule becomes an exception here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.plainClient(logging));
  }
}
