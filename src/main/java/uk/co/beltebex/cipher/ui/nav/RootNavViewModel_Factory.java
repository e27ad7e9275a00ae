/*
 * Builds RootNavViewModel from a single SessionManager. create() wraps the provider in a new
 * factory, and each get() resolves it and passes it to newInstance().
 */
package uk.co.beltebex.cipher.ui.nav;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;

/**
 * Factory for `uk.co.beltebex.cipher.ui.nav.RootNavViewModel`.
 */
public final class RootNavViewModel_Factory implements Factory<RootNavViewModel> {
  private final Provider<SessionManager> sessionManagerProvider;

  public RootNavViewModel_Factory(Provider<SessionManager> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public RootNavViewModel get() {
    // Each call asks the provider again and returns a new view model. Whether the SessionManager
    // is shared depends on the provider's scope.
    return newInstance(sessionManagerProvider.get());
  }

  public static RootNavViewModel_Factory create(Provider<SessionManager> sessionManagerProvider) {
    return new RootNavViewModel_Factory(sessionManagerProvider);
  }

  /**
   * Builds the view model directly when the caller already holds a SessionManager.
   */
  public static RootNavViewModel newInstance(SessionManager sessionManager) {
    return new RootNavViewModel(sessionManager);
  }
}
