/*
 * Exposes RootNavViewModel_HiltModules.KeyModule.provide(), which returns true, through Dagger's
 * Factory interface. create() returns one shared instance, and get() boxes the value.
 */
package uk.co.beltebex.cipher.ui.nav;

import dagger.internal.Factory;

/**
 * Factory for the `uk.co.beltebex.cipher.ui.nav.RootNavViewModel_HiltModules.KeyModule.provide()` binding.
 */
public final class RootNavViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RootNavViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RootNavViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, the first time create() reads it.
   */
  private static final class InstanceHolder {
    private static final RootNavViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RootNavViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
