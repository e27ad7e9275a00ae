/*
 * Factory for ConversationDetailViewModel's key flag. get() forwards to the static provide(),
 * which returns KeyModule's constant true, and create() always hands out the same shared instance.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

public final class ConversationDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConversationDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConversationDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built on the first create() call, guarded by the JVM's class-initialisation lock.
   */
  private static final class InstanceHolder {
    private static final ConversationDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConversationDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
