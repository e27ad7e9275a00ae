/*
 * Fills four fields of an existing CipherMessagingService: its sync manager, session manager,
 * token store and call manager. Each dependency is held as a Provider. injectMembers asks every
 * provider for a value on each call and passes that value to a static setter, which writes it
 * straight into the instance's field.
 */
package uk.co.beltebex.cipher.notify;

import dagger.MembersInjector;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;
import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.messaging.call.CallManager;

public final class CipherMessagingService_MembersInjector implements MembersInjector<CipherMessagingService> {
  private final Provider<MessageSyncManager> syncManagerProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<CallManager> callManagerProvider;

  /**
   * Stores the four providers unchanged and asks none of them for a value until injectMembers
   * runs.
   */
  public CipherMessagingService_MembersInjector(Provider<MessageSyncManager> syncManagerProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<CallManager> callManagerProvider) {
    this.syncManagerProvider = syncManagerProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.callManagerProvider = callManagerProvider;
  }

  /**
   * Wraps the constructor, so each call builds a new injector around the given providers.
   */
  public static MembersInjector<CipherMessagingService> create(
      Provider<MessageSyncManager> syncManagerProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<CallManager> callManagerProvider) {
    return new CipherMessagingService_MembersInjector(syncManagerProvider, sessionManagerProvider, tokenStoreProvider, callManagerProvider);
  }

  /**
   * Calls get() on each provider once per injection, in the order sync manager, session manager,
   * token store, call manager. If one get() throws, the fields after it stay unset. Whether a
   * value is fresh or shared depends on how the provider was bound, not on this class.
   */
  @Override
  public void injectMembers(CipherMessagingService instance) {
    injectSyncManager(instance, syncManagerProvider.get());
    injectSessionManager(instance, sessionManagerProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
    injectCallManager(instance, callManagerProvider.get());
  }

  /**
   * Each setter writes one field directly and touches nothing else, so it can set a single
   * dependency without the providers.
   */
  public static void injectSyncManager(CipherMessagingService instance,
      MessageSyncManager syncManager) {
    // A direct field write, so the target field must be visible to this package, and a private
    // field would not compile here.
    instance.syncManager = syncManager;
  }

  public static void injectSessionManager(CipherMessagingService instance,
      SessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }

  public static void injectTokenStore(CipherMessagingService instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }

  public static void injectCallManager(CipherMessagingService instance, CallManager callManager) {
    instance.callManager = callManager;
  }
}
