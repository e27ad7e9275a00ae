/*
 * Creates NewGroupViewModel from a repository provider and a lock manager provider. Both are
 * resolved only when get() runs and are passed in that order to newInstance(), which calls the
 * constructor.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.security.LockManager;

public final class NewGroupViewModel_Factory implements Factory<NewGroupViewModel> {
  private final Provider<CipherRepository> repositoryProvider;

  private final Provider<LockManager> lockManagerProvider;

  public NewGroupViewModel_Factory(Provider<CipherRepository> repositoryProvider,
      Provider<LockManager> lockManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  @Override
  public NewGroupViewModel get() {
    // Each call resolves both providers afresh and returns a separate view model; nothing is
    // cached here.
    return newInstance(repositoryProvider.get(), lockManagerProvider.get());
  }

  public static NewGroupViewModel_Factory create(
      Provider<CipherRepository> repositoryProvider, Provider<LockManager> lockManagerProvider) {
    return new NewGroupViewModel_Factory(repositoryProvider, lockManagerProvider);
  }

  /**
   * Values are passed by position, so the order must follow NewGroupViewModel's constructor.
   */
  public static NewGroupViewModel newInstance(CipherRepository repository,
      LockManager lockManager) {
    return new NewGroupViewModel(repository, lockManager);
  }
}
