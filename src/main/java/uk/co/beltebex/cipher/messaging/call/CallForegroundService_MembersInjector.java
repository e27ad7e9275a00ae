/*
 * Puts a CallManager into a CallForegroundService's callManager field, following Dagger's
 * MembersInjector contract. injectMembers asks the provider for a value on every call and hands it
 * to the static injectCallManager.
 */
package uk.co.beltebex.cipher.messaging.call;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CallForegroundService_MembersInjector implements MembersInjector<CallForegroundService> {
  // Read once per injectMembers call; whether the result is shared or new depends on how
  // CallManager is bound.
  private final Provider<CallManager> callManagerProvider;

  public CallForegroundService_MembersInjector(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  public static MembersInjector<CallForegroundService> create(
      Provider<CallManager> callManagerProvider) {
    return new CallForegroundService_MembersInjector(callManagerProvider);
  }

  @Override
  public void injectMembers(CallForegroundService instance) {
    injectCallManager(instance, callManagerProvider.get());
  }

  public static void injectCallManager(CallForegroundService instance, CallManager callManager) {
    // Plain field assignment, so callManager must not be private; a null argument is stored as is.
    instance.callManager = callManager;
  }
}
