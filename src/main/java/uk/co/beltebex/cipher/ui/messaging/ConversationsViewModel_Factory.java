/*
 * Creates ConversationsViewModel from five providers: repository, update manager, messaging
 * manager, lock store and lock manager. The providers are stored unresolved. Each get() resolves
 * all five in that order and passes them to newInstance(), which calls the constructor.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.security.LockManager;
import uk.co.beltebex.cipher.security.LockStore;
import uk.co.beltebex.cipher.update.UpdateManager;

public final class ConversationsViewModel_Factory implements Factory<ConversationsViewModel> {
  private final Provider<CipherRepository> repositoryProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  private final Provider<MessagingManager> messagingProvider;

  private final Provider<LockStore> lockStoreProvider;

  private final Provider<LockManager> lockManagerProvider;

  public ConversationsViewModel_Factory(Provider<CipherRepository> repositoryProvider,
      Provider<UpdateManager> updateManagerProvider, Provider<MessagingManager> messagingProvider,
      Provider<LockStore> lockStoreProvider, Provider<LockManager> lockManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.messagingProvider = messagingProvider;
    this.lockStoreProvider = lockStoreProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  @Override
  public ConversationsViewModel get() {
    // A new ConversationsViewModel is built on every call, and this factory keeps no reference to
    // earlier ones. Any reuse across screens has to come from whoever holds the result.
    return newInstance(repositoryProvider.get(), updateManagerProvider.get(), messagingProvider.get(), lockStoreProvider.get(), lockManagerProvider.get());
  }

  /**
   * Thin wrapper over the constructor with no validation: a null provider passes silently here and
   * fails on the first get().
   */
  public static ConversationsViewModel_Factory create(
      Provider<CipherRepository> repositoryProvider, Provider<UpdateManager> updateManagerProvider,
      Provider<MessagingManager> messagingProvider, Provider<LockStore> lockStoreProvider,
      Provider<LockManager> lockManagerProvider) {
    return new ConversationsViewModel_Factory(repositoryProvider, updateManagerProvider, messagingProvider, lockStoreProvider, lockManagerProvider);
  }

  /**
   * Arguments reach the constructor by position, so this order has to track
   * ConversationsViewModel's constructor signature.
   */
  public static ConversationsViewModel newInstance(CipherRepository repository,
      UpdateManager updateManager, MessagingManager messaging, LockStore lockStore,
      LockManager lockManager) {
    return new ConversationsViewModel(repository, updateManager, messaging, lockStore, lockManager);
  }
}
