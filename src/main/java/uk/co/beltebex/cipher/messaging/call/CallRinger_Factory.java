/*
 * Creates a CallRinger from a Context that a Provider supplies, taking the Context only when get
 * is called. create and newInstance are the static routes: one wraps a provider, the other takes a
 * ready Context.
 */
package uk.co.beltebex.cipher.messaging.call;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class CallRinger_Factory implements Factory<CallRinger> {
  private final Provider<Context> contextProvider;

  public CallRinger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallRinger get() {
    // Each call builds a new CallRinger, so any reuse has to come from the scope of the binding
    // that uses this factory.
    return newInstance(contextProvider.get());
  }

  public static CallRinger_Factory create(Provider<Context> contextProvider) {
    return new CallRinger_Factory(contextProvider);
  }

  public static CallRinger newInstance(Context context) {
    return new CallRinger(context);
  }
}
