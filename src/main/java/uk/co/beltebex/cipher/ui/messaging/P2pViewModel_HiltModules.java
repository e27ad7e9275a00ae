/*
 * Holds two Dagger modules keyed by the P2pViewModel class. BindsModule puts the view model into
 * the ViewModel map, and KeyModule puts true into a boolean map under the same key.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class containing Hilt modules for `uk.co.beltebex.cipher.ui.messaging.P2pViewModel`.
 */
public final class P2pViewModel_HiltModules {
  private P2pViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(P2pViewModel.class)
    public abstract ViewModel binds(P2pViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(P2pViewModel.class)
    public static boolean provide() {
      // The value is a constant. The class key is the useful part.
      return true;
    }
  }
}
