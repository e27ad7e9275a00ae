/*
 * Builds NewMessageViewModel from a CipherRepository and a SavedStateHandle. Dagger creates the
 * factory through create(), and each get() resolves both providers and passes them to
 * newInstance(), which runs the constructor.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.repository.CipherRepository;

/**
 * Factory for `uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel`.
 */
public final class NewMessageViewModel_Factory implements Factory<NewMessageViewModel> {
  private final Provider<CipherRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public NewMessageViewModel_Factory(Provider<CipherRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public NewMessageViewModel get() {
    // Each call asks both providers again and builds a new view model, in constructor argument
    // order. Whether the repository is shared between calls depends on how its provider is scoped.
    return newInstance(repositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static NewMessageViewModel_Factory create(
      Provider<CipherRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new NewMessageViewModel_Factory(repositoryProvider, savedStateHandleProvider);
  }

  /**
   * Lets callers that already hold the dependencies build the view model directly, without going
   * through providers.
   */
  public static NewMessageViewModel newInstance(CipherRepository repository,
      SavedStateHandle savedStateHandle) {
    return new NewMessageViewModel(repository, savedStateHandle);
  }
}
