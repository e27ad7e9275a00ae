/*
 * Registers ChatMediaViewModel in two Dagger multibinding maps keyed by its class: KeyModule adds
 * the constant true to a Boolean map, and BindsModule adds the view model as a ViewModel value.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatMediaViewModel_HiltModules {
  private ChatMediaViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatMediaViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatMediaViewModel.class)
    public abstract ViewModel binds(ChatMediaViewModel vm);
  }
}
