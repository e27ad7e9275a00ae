/*
 * Builds SettingsViewModel instances from six injected dependencies: the settings store, lock
 * store, lock manager, wipe controller, session manager and update manager. create stores one
 * provider per dependency in a factory, and get resolves them all and passes the results to
 * newInstance, which calls the constructor with the same parameter order.
 */
package uk.co.beltebex.cipher.ui.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.SessionManager;
import uk.co.beltebex.cipher.security.LockManager;
import uk.co.beltebex.cipher.security.LockStore;
import uk.co.beltebex.cipher.security.WipeController;
import uk.co.beltebex.cipher.settings.SettingsStore;
import uk.co.beltebex.cipher.update.UpdateManager;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * There is one provider per constructor parameter, and each stays unresolved until get is
   * called, so building the factory builds none of the dependencies.
   */
  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<LockStore> lockStoreProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<WipeController> wipeControllerProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  public SettingsViewModel_Factory(Provider<SettingsStore> settingsStoreProvider,
      Provider<LockStore> lockStoreProvider, Provider<LockManager> lockManagerProvider,
      Provider<WipeController> wipeControllerProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<UpdateManager> updateManagerProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.lockStoreProvider = lockStoreProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.wipeControllerProvider = wipeControllerProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.updateManagerProvider = updateManagerProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Java evaluates these arguments left to right, so the providers are resolved in constructor
    // order on every call; if one throws, the later ones are never resolved and no view model is
    // returned.
    return newInstance(settingsStoreProvider.get(), lockStoreProvider.get(), lockManagerProvider.get(), wipeControllerProvider.get(), sessionManagerProvider.get(), updateManagerProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<SettingsStore> settingsStoreProvider,
      Provider<LockStore> lockStoreProvider, Provider<LockManager> lockManagerProvider,
      Provider<WipeController> wipeControllerProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<UpdateManager> updateManagerProvider) {
    return new SettingsViewModel_Factory(settingsStoreProvider, lockStoreProvider, lockManagerProvider, wipeControllerProvider, sessionManagerProvider, updateManagerProvider);
  }

  public static SettingsViewModel newInstance(SettingsStore settingsStore, LockStore lockStore,
      LockManager lockManager, WipeController wipeController, SessionManager sessionManager,
      UpdateManager updateManager) {
    // This can be called without providers, for example with ready instances passed directly; the
    // argument order must match the SettingsViewModel constructor.
    return new SettingsViewModel(settingsStore, lockStore, lockManager, wipeController, sessionManager, updateManager);
  }
}
