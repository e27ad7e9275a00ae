/*
 * Fills nine fields of a MainActivity with session, settings, lock, wipe, repository, messaging,
 * sync and call objects. The constructor and create only store one Provider per dependency;
 * nothing is resolved until injectMembers runs, which calls get on each provider in a fixed order
 * and passes every value to a static setter. Each setter assigns a field of MainActivity directly,
 * so those fields must be visible from this package and cannot be private.
 */
package uk.co.beltebex.cipher;

import dagger.MembersInjector;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;
import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.messaging.call.CallManager;
import uk.co.beltebex.cipher.notify.MessageSyncManager;
import uk.co.beltebex.cipher.security.LockManager;
import uk.co.beltebex.cipher.security.LockStore;
import uk.co.beltebex.cipher.security.WipeController;
import uk.co.beltebex.cipher.settings.SettingsStore;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Each field holds a Provider rather than a value, so the dependency is resolved anew on every
   * injectMembers call.
   */
  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<LockStore> lockStoreProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<WipeController> wipeControllerProvider;

  private final Provider<CipherRepository> cipherRepositoryProvider;

  private final Provider<MessagingManager> messagingManagerProvider;

  private final Provider<MessageSyncManager> messageSyncManagerProvider;

  private final Provider<CallManager> callManagerProvider;

  /**
   * Only stores the nine providers and calls none of them, so building the injector resolves no
   * dependencies.
   */
  public MainActivity_MembersInjector(Provider<SessionManager> sessionManagerProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<LockStore> lockStoreProvider,
      Provider<LockManager> lockManagerProvider, Provider<WipeController> wipeControllerProvider,
      Provider<CipherRepository> cipherRepositoryProvider,
      Provider<MessagingManager> messagingManagerProvider,
      Provider<MessageSyncManager> messageSyncManagerProvider,
      Provider<CallManager> callManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.lockStoreProvider = lockStoreProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.wipeControllerProvider = wipeControllerProvider;
    this.cipherRepositoryProvider = cipherRepositoryProvider;
    this.messagingManagerProvider = messagingManagerProvider;
    this.messageSyncManagerProvider = messageSyncManagerProvider;
    this.callManagerProvider = callManagerProvider;
  }

  /**
   * Static factory equal to the constructor; providers must be passed in the same order, since
   * several share no type that would stop a swapped pair of the same type from compiling.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SessionManager> sessionManagerProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<LockStore> lockStoreProvider,
      Provider<LockManager> lockManagerProvider, Provider<WipeController> wipeControllerProvider,
      Provider<CipherRepository> cipherRepositoryProvider,
      Provider<MessagingManager> messagingManagerProvider,
      Provider<MessageSyncManager> messageSyncManagerProvider,
      Provider<CallManager> callManagerProvider) {
    return new MainActivity_MembersInjector(sessionManagerProvider, settingsStoreProvider, lockStoreProvider, lockManagerProvider, wipeControllerProvider, cipherRepositoryProvider, messagingManagerProvider, messageSyncManagerProvider, callManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectSessionManager(instance, sessionManagerProvider.get());
    injectSettingsStore(instance, settingsStoreProvider.get());
    injectLockStore(instance, lockStoreProvider.get());
    injectLockManager(instance, lockManagerProvider.get());
    injectWipeController(instance, wipeControllerProvider.get());
    injectCipherRepository(instance, cipherRepositoryProvider.get());
    injectMessagingManager(instance, messagingManagerProvider.get());
    injectMessageSyncManager(instance, messageSyncManagerProvider.get());
    injectCallManager(instance, callManagerProvider.get());
  }

  /**
   * Static so a caller holding a SessionManager can set the field without going through the
   * providers.
   */
  public static void injectSessionManager(MainActivity instance, SessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }

  public static void injectSettingsStore(MainActivity instance, SettingsStore settingsStore) {
    instance.settingsStore = settingsStore;
  }

  /**
   * Sets only the stored lock state holder; LockManager is assigned separately by
   * injectLockManager.
   */
  public static void injectLockStore(MainActivity instance, LockStore lockStore) {
    instance.lockStore = lockStore;
  }

  public static void injectLockManager(MainActivity instance, LockManager lockManager) {
    instance.lockManager = lockManager;
  }

  /**
   * Plain field assignment; any null passed in is stored as is, since none of the setters check
   * their argument.
   */
  public static void injectWipeController(MainActivity instance, WipeController wipeController) {
    instance.wipeController = wipeController;
  }

  public static void injectCipherRepository(MainActivity instance,
      CipherRepository cipherRepository) {
    instance.cipherRepository = cipherRepository;
  }

  public static void injectMessagingManager(MainActivity instance,
      MessagingManager messagingManager) {
    instance.messagingManager = messagingManager;
  }

  public static void injectMessageSyncManager(MainActivity instance,
      MessageSyncManager messageSyncManager) {
    instance.messageSyncManager = messageSyncManager;
  }

  public static void injectCallManager(MainActivity instance, CallManager callManager) {
    // Last setter in the injection sequence; CallManager is assigned after all other fields.
    instance.callManager = callManager;
  }
}
