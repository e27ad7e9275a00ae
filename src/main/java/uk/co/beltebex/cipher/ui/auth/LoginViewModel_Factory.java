/*
 * Supplies LoginViewModel objects that need only a SessionManager. get() reads the provider once
 * and passes the value to newInstance, which calls the constructor. No view model is cached, so
 * each get() returns a new one.
 */
package uk.co.beltebex.cipher.ui.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<SessionManager> sessionManagerProvider;

  public LoginViewModel_Factory(Provider<SessionManager> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public LoginViewModel get() {
    return newInstance(sessionManagerProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<SessionManager> sessionManagerProvider) {
    return new LoginViewModel_Factory(sessionManagerProvider);
  }

  /**
   * Builds the view model directly from a session manager already in hand, without going through
   * any provider.
   */
  public static LoginViewModel newInstance(SessionManager sessionManager) {
    return new LoginViewModel(sessionManager);
  }
}
