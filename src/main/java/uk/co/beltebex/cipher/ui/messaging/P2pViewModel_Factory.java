/*
 * Builds P2pViewModel from six dependencies: the P2P manager, the messaging manager, the API
 * client, the token store, attachment I/O and the SavedStateHandle. Dagger holds one provider per
 * dependency, and create() packs them into a factory. Each get() resolves all six and hands them
 * to newInstance(), which calls the constructor in the same fixed argument order.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.messaging.AttachmentIo;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.messaging.p2p.P2pManager;

/**
 * Factory for `uk.co.beltebex.cipher.ui.messaging.P2pViewModel`.
 */
public final class P2pViewModel_Factory implements Factory<P2pViewModel> {
  /**
   * Each provider field is resolved again on every get() call rather than cached here. Any reuse
   * of instances comes from the providers themselves.
   */
  private final Provider<P2pManager> managerProvider;

  private final Provider<MessagingManager> messagingProvider;

  private final Provider<CipherApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<AttachmentIo> attachmentIoProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public P2pViewModel_Factory(Provider<P2pManager> managerProvider,
      Provider<MessagingManager> messagingProvider, Provider<CipherApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<AttachmentIo> attachmentIoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.managerProvider = managerProvider;
    this.messagingProvider = messagingProvider;
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.attachmentIoProvider = attachmentIoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public P2pViewModel get() {
    // The arguments must follow the parameter order of newInstance() exactly. Swapping two of them
    // that share a type would compile but give the view model the wrong dependency.
    return newInstance(managerProvider.get(), messagingProvider.get(), apiProvider.get(), tokenStoreProvider.get(), attachmentIoProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Returns a new factory on each call, unlike the key factories, which share a single instance.
   */
  public static P2pViewModel_Factory create(Provider<P2pManager> managerProvider,
      Provider<MessagingManager> messagingProvider, Provider<CipherApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<AttachmentIo> attachmentIoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new P2pViewModel_Factory(managerProvider, messagingProvider, apiProvider, tokenStoreProvider, attachmentIoProvider, savedStateHandleProvider);
  }

  /**
   * Builds the view model directly from resolved dependencies, with no providers involved. This
   * lets a caller that already holds the objects construct one.
   */
  public static P2pViewModel newInstance(P2pManager manager, MessagingManager messaging,
      CipherApi api, TokenStore tokenStore, AttachmentIo attachmentIo,
      SavedStateHandle savedStateHandle) {
    return new P2pViewModel(manager, messaging, api, tokenStore, attachmentIo, savedStateHandle);
  }
}
