package uk.co.beltebex.cipher.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Supplies the HttpLoggingInterceptor from AppModule.logging.
 * The component calls the static logging method directly.
 */
public final class AppModule_LoggingFactory implements Factory<HttpLoggingInterceptor> {
  @Override
  public HttpLoggingInterceptor get() {
    return logging();
  }

  public static AppModule_LoggingFactory create() {
    return new AppModule_LoggingFactory();
  }

  public static HttpLoggingInterceptor logging() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.logging());
  }
}
