/*
 * Builds the authenticated OkHttpClient by fetching a logging interceptor, an AuthInterceptor and
 * a TokenAuthenticator from their providers and passing them to AppModule.authedClient. The
 * constructor and create only store the three providers, so nothing is fetched or built until get
 * or the static authedClient runs. Each get call resolves all three providers again and asks
 * AppModule for a client.
 */
package uk.co.beltebex.cipher.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import uk.co.beltebex.cipher.auth.AuthInterceptor;
import uk.co.beltebex.cipher.auth.TokenAuthenticator;

/**
 * Supplies the @Named("authed") OkHttpClient from AppModule.authedClient.
 * The component calls the static authedClient method directly.
 */
public final class AppModule_AuthedClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> loggingProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<TokenAuthenticator> tokenAuthenticatorProvider;

  public AppModule_AuthedClientFactory(Provider<HttpLoggingInterceptor> loggingProvider, Provider<AuthInterceptor> authInterceptorProvider, Provider<TokenAuthenticator> tokenAuthenticatorProvider) {
    this.loggingProvider = loggingProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.tokenAuthenticatorProvider = tokenAuthenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Arguments are evaluated left to right, so the logging interceptor is fetched first; if any
    // provider throws, no client is built.
    return authedClient(loggingProvider.get(), authInterceptorProvider.get(), tokenAuthenticatorProvider.get());
  }

  public static AppModule_AuthedClientFactory create(Provider<HttpLoggingInterceptor> loggingProvider, Provider<AuthInterceptor> authInterceptorProvider, Provider<TokenAuthenticator> tokenAuthenticatorProvider) {
    return new AppModule_AuthedClientFactory(loggingProvider, authInterceptorProvider, tokenAuthenticatorProvider);
  }

  public static OkHttpClient authedClient(HttpLoggingInterceptor logging, AuthInterceptor authInterceptor, TokenAuthenticator tokenAuthenticator) {
    // checkNotNullFromProvides throws if AppModule returns null, so a null client never reaches
    // the graph.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.authedClient(logging, authInterceptor, tokenAuthenticator));
  }
}
