/*
 * Registers ConversationDetailViewModel in Hilt's view model maps. KeyModule contributes the
 * constant true under the view model's class key, and BindsModule maps the same key to the view
 * model itself, typed as ViewModel.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ConversationDetailViewModel_HiltModules {
  private ConversationDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    /**
     * The private constructor blocks instantiation; Dagger calls only the static provide() method.
     */
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConversationDetailViewModel.class)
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
    @LazyClassKey(ConversationDetailViewModel.class)
    public abstract ViewModel binds(ConversationDetailViewModel vm);
  }
}
