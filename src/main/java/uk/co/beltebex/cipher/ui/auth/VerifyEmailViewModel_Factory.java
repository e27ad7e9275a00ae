/*
 * Builds VerifyEmailViewModel from a SessionManager and a SavedStateHandle. get() reads both
 * providers, the session manager first, and passes them to newInstance, which calls the
 * constructor. Each call yields a new view model.
 */
package uk.co.beltebex.cipher.ui.auth;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;

public final class VerifyEmailViewModel_Factory implements Factory<VerifyEmailViewModel> {
  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public VerifyEmailViewModel_Factory(Provider<SessionManager> sessionManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  /**
   * The handle is whatever the supplied provider returns at the moment of construction. This
   * factory stores neither value, so two get() calls can receive different handles if the provider
   * returns different ones.
   */
  @Override
  public VerifyEmailViewModel get() {
    return newInstance(sessionManagerProvider.get(), savedStateHandleProvider.get());
  }

  public static VerifyEmailViewModel_Factory create(
      Provider<SessionManager> sessionManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new VerifyEmailViewModel_Factory(sessionManagerProvider, savedStateHandleProvider);
  }

  /**
   * The parameter order, session manager then handle, must match the VerifyEmailViewModel
   * constructor.
   */
  public static VerifyEmailViewModel newInstance(SessionManager sessionManager,
      SavedStateHandle savedStateHandle) {
    return new VerifyEmailViewModel(sessionManager, savedStateHandle);
  }
}
