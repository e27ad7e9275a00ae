/*
 * Holds two Dagger modules that register NewMessageViewModel in maps keyed by its class.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to
 * true.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A class containing Hilt modules for `uk.co.beltebex.cipher.ui.messaging.NewMessageViewModel`.
 */
public final class NewMessageViewModel_HiltModules {
  /**
   * This class only groups the nested modules and is never instantiated.
   */
  private NewMessageViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NewMessageViewModel.class)
    public abstract ViewModel binds(NewMessageViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NewMessageViewModel.class)
    public static boolean provide() {
      // The value is a constant. The entry matters through its class key.
      return true;
    }
  }
}
