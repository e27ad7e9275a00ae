/*
 * Holds two Dagger modules keyed by the RootNavViewModel class. BindsModule maps the key to the
 * view model as a ViewModel, and KeyModule maps the same key to true.
 */
package uk.co.beltebex.cipher.ui.nav;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class containing Hilt modules for `uk.co.beltebex.cipher.ui.nav.RootNavViewModel`.
 */
public final class RootNavViewModel_HiltModules {
  /**
   * This class only groups the nested modules and is never instantiated.
   */
  private RootNavViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RootNavViewModel.class)
    public abstract ViewModel binds(RootNavViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RootNavViewModel.class)
    public static boolean provide() {
      // The value is a constant. The class key carries the meaning.
      return true;
    }
  }
}
