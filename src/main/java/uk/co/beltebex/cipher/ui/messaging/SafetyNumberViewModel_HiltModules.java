/*
 * Holds two Dagger modules keyed by the SafetyNumberViewModel class. BindsModule puts the view
 * model into the ViewModel map, and KeyModule adds true under the same key to a boolean map.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class containing Hilt modules for `uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel`.
 */
public final class SafetyNumberViewModel_HiltModules {
  /**
   * This class groups the nested modules and is never instantiated.
   */
  private SafetyNumberViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SafetyNumberViewModel.class)
    public abstract ViewModel binds(SafetyNumberViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SafetyNumberViewModel.class)
    public static boolean provide() {
      // The value is a constant. The entry counts through its class key.
      return true;
    }
  }
}
