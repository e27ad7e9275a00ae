/*
 * Builds SafetyNumberViewModel from a CipherRepository, a CipherProtocolManager and a
 * SavedStateHandle. create() stores the three providers in a new factory, and each get() resolves
 * them in constructor order and passes them to newInstance().
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.messaging.crypto.CipherProtocolManager;

/**
 * Factory for `uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel`.
 */
public final class SafetyNumberViewModel_Factory implements Factory<SafetyNumberViewModel> {
  private final Provider<CipherRepository> repositoryProvider;

  /**
   * The protocol manager comes from a provider like the other dependencies. Whether one instance
   * is shared depends on how that provider is scoped.
   */
  private final Provider<CipherProtocolManager> protocolProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public SafetyNumberViewModel_Factory(Provider<CipherRepository> repositoryProvider,
      Provider<CipherProtocolManager> protocolProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.protocolProvider = protocolProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public SafetyNumberViewModel get() {
    // Each call builds a new SafetyNumberViewModel and fetches all three dependencies again. The
    // argument order matches the newInstance() parameters: repository, protocol, state handle.
    return newInstance(repositoryProvider.get(), protocolProvider.get(), savedStateHandleProvider.get());
  }

  public static SafetyNumberViewModel_Factory create(
      Provider<CipherRepository> repositoryProvider,
      Provider<CipherProtocolManager> protocolProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new SafetyNumberViewModel_Factory(repositoryProvider, protocolProvider, savedStateHandleProvider);
  }

  /**
   * Calls the constructor directly, so a caller that already holds resolved dependencies can skip
   * the providers.
   */
  public static SafetyNumberViewModel newInstance(CipherRepository repository,
      CipherProtocolManager protocol, SavedStateHandle savedStateHandle) {
    return new SafetyNumberViewModel(repository, protocol, savedStateHandle);
  }
}
