/*
 * Builds ProfileViewModel instances for dependency injection: create wraps a SessionManager
 * provider in a factory, and get resolves that provider and hands the result to newInstance, which
 * calls the constructor directly.
 */
package uk.co.beltebex.cipher.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<SessionManager> sessionManagerProvider;

  public ProfileViewModel_Factory(Provider<SessionManager> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public ProfileViewModel get() {
    // The provider is resolved on every call, so whether view models share one SessionManager is
    // decided by its binding, not here.
    return newInstance(sessionManagerProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<SessionManager> sessionManagerProvider) {
    return new ProfileViewModel_Factory(sessionManagerProvider);
  }

  public static ProfileViewModel newInstance(SessionManager sessionManager) {
    return new ProfileViewModel(sessionManager);
  }
}
