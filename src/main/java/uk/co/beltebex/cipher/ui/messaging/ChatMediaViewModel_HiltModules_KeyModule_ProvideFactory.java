/*
 * Exposes ChatMediaViewModel's KeyModule flag as a Boolean factory backed by one lazily created
 * shared instance.
 */
package uk.co.beltebex.cipher.ui.messaging;

import dagger.internal.Factory;

public final class ChatMediaViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // provide() returns a primitive boolean, which is autoboxed here to satisfy Factory<Boolean>.
    return provide();
  }

  public static ChatMediaViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatMediaViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ChatMediaViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatMediaViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
