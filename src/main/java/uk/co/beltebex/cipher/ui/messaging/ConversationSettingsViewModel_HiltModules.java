/*
 * Puts ConversationSettingsViewModel into Hilt's view model maps under its class key. KeyModule
 * supplies the flag true, and BindsModule supplies the view model itself, upcast to ViewModel by
 * an abstract @Binds method that needs no body.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConversationSettingsViewModel_HiltModules {
  private ConversationSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConversationSettingsViewModel.class)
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
    @LazyClassKey(ConversationSettingsViewModel.class)
    public abstract ViewModel binds(ConversationSettingsViewModel vm);
  }
}
