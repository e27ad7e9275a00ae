/*
 * Builds FriendsViewModel instances for dependency injection from four stored providers. create()
 * and the constructor only record the providers. Each get() resolves one api, repository, sync
 * manager and lock manager and passes them to newInstance(), the one place that calls the view
 * model constructor.
 */
package uk.co.beltebex.cipher.ui.friends;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.notify.MessageSyncManager;
import uk.co.beltebex.cipher.security.LockManager;

public final class FriendsViewModel_Factory implements Factory<FriendsViewModel> {
  private final Provider<CipherApi> apiProvider;

  private final Provider<CipherRepository> repositoryProvider;

  private final Provider<MessageSyncManager> syncManagerProvider;

  private final Provider<LockManager> lockManagerProvider;

  public FriendsViewModel_Factory(Provider<CipherApi> apiProvider,
      Provider<CipherRepository> repositoryProvider,
      Provider<MessageSyncManager> syncManagerProvider,
      Provider<LockManager> lockManagerProvider) {
    this.apiProvider = apiProvider;
    this.repositoryProvider = repositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.lockManagerProvider = lockManagerProvider;
  }

  @Override
  public FriendsViewModel get() {
    // Java evaluates these arguments left to right, so the providers are asked in field order. If
    // one throws, the build stops before any later provider runs.
    return newInstance(apiProvider.get(), repositoryProvider.get(), syncManagerProvider.get(), lockManagerProvider.get());
  }

  public static FriendsViewModel_Factory create(Provider<CipherApi> apiProvider,
      Provider<CipherRepository> repositoryProvider,
      Provider<MessageSyncManager> syncManagerProvider,
      Provider<LockManager> lockManagerProvider) {
    return new FriendsViewModel_Factory(apiProvider, repositoryProvider, syncManagerProvider, lockManagerProvider);
  }

  /**
   * Values reach the constructor by position, so this parameter order has to match
   * FriendsViewModel's constructor.
   */
  public static FriendsViewModel newInstance(CipherApi api, CipherRepository repository,
      MessageSyncManager syncManager, LockManager lockManager) {
    return new FriendsViewModel(api, repository, syncManager, lockManager);
  }
}
