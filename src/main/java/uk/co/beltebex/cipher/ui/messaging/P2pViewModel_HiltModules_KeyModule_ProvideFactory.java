/*
 * Exposes P2pViewModel_HiltModules.KeyModule.provide(), which returns true, through Dagger's
 * Factory interface. create() hands back one lazily built shared instance.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

/**
 * Factory for the `uk.co.beltebex.cipher.ui.messaging.P2pViewModel_HiltModules.KeyModule.provide()` binding.
 */
public final class P2pViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive returned by provide() into Boolean, because Factory<Boolean> requires an
    // object.
    return provide();
  }

  public static P2pViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return P2pViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, the first time create() uses it.
   */
  private static final class InstanceHolder {
    private static final P2pViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new P2pViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
