/*
 * Wraps SafetyNumberViewModel_HiltModules.KeyModule.provide(), which returns true, in Dagger's
 * Factory interface. get() boxes that value, and create() returns one lazily built shared
 * instance.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

/**
 * Factory for the `uk.co.beltebex.cipher.ui.messaging.SafetyNumberViewModel_HiltModules.KeyModule.provide()` binding.
 */
public final class SafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Just delegates, so the value always matches what the key module returns.
   */
  public static boolean provide() {
    return SafetyNumberViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, on first use through create().
   */
  private static final class InstanceHolder {
    private static final SafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SafetyNumberViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
