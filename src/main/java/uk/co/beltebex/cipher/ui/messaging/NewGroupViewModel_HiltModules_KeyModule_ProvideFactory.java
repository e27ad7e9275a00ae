/*
 * Supplies, as a Dagger Factory, the boolean from
 * NewGroupViewModel_HiltModules.KeyModule.provide(): get() boxes the result of the static
 * provide(), which just delegates, and create() returns one shared instance.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

/**
 * Factory for the `uk.co.beltebex.cipher.ui.messaging.NewGroupViewModel_HiltModules.KeyModule.provide()` binding.
 */
public final class NewGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NewGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewGroupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM sets INSTANCE once, the first time create() reads it, with no explicit locking.
   */
  private static final class InstanceHolder {
    private static final NewGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
