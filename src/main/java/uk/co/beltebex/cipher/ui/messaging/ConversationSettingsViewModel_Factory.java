/*
 * Creates ConversationSettingsViewModel from the repository, lock store, lock manager, wipe
 * controller, messaging manager, token store and saved state handle providers. get() resolves each
 * of them once, in field order, and newInstance() is the only constructor call. Callers going
 * through create() and get() and callers calling newInstance() directly therefore get the same
 * wiring.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.security.LockManager;
import uk.co.beltebex.cipher.security.LockStore;
import uk.co.beltebex.cipher.security.WipeController;

/**
 * Holds seven providers for ConversationSettingsViewModel. The constructor only stores them, so no
 * dependency is resolved until get() runs.
 */
public final class ConversationSettingsViewModel_Factory implements Factory<ConversationSettingsViewModel> {
  /**
   * All seven fields are final and set once in the constructor, so a factory serves the same
   * providers for its whole life.
   */
  private final Provider<CipherRepository> repositoryProvider;

  private final Provider<LockStore> lockStoreProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<WipeController> wipeControllerProvider;

  private final Provider<MessagingManager> messagingProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ConversationSettingsViewModel_Factory(Provider<CipherRepository> repositoryProvider,
      Provider<LockStore> lockStoreProvider, Provider<LockManager> lockManagerProvider,
      Provider<WipeController> wipeControllerProvider, Provider<MessagingManager> messagingProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.lockStoreProvider = lockStoreProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.wipeControllerProvider = wipeControllerProvider;
    this.messagingProvider = messagingProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ConversationSettingsViewModel get() {
    // Arguments are evaluated left to right, so the repository is resolved first and the
    // SavedStateHandle last. An exception from any provider means no view model is built and the
    // later providers are not called.
    return newInstance(repositoryProvider.get(), lockStoreProvider.get(), lockManagerProvider.get(), wipeControllerProvider.get(), messagingProvider.get(), tokenStoreProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Same as calling the public constructor. It does no null checks, so a missing provider only
   * shows up as a NullPointerException when get() runs.
   */
  public static ConversationSettingsViewModel_Factory create(
      Provider<CipherRepository> repositoryProvider, Provider<LockStore> lockStoreProvider,
      Provider<LockManager> lockManagerProvider, Provider<WipeController> wipeControllerProvider,
      Provider<MessagingManager> messagingProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ConversationSettingsViewModel_Factory(repositoryProvider, lockStoreProvider, lockManagerProvider, wipeControllerProvider, messagingProvider, tokenStoreProvider, savedStateHandleProvider);
  }

  /**
   * Callable directly with dependencies that are already built, bypassing the providers; the
   * parameters keep the constructor's order because they are passed by position.
   */
  public static ConversationSettingsViewModel newInstance(CipherRepository repository,
      LockStore lockStore, LockManager lockManager, WipeController wipeController,
      MessagingManager messaging, TokenStore tokenStore, SavedStateHandle savedStateHandle) {
    return new ConversationSettingsViewModel(repository, lockStore, lockManager, wipeController, messaging, tokenStore, savedStateHandle);
  }
}
