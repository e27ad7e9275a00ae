/*
 * Builds MessageSyncManager objects by constructor rather than by field writes. get() pulls one
 * value from each of six providers and passes them to newInstance, which calls the constructor
 * with them in this order: context, API, messaging manager, attachment I/O, token store, lock
 * store. The factory keeps no instance, so every get() call constructs a new MessageSyncManager.
 */
package uk.co.beltebex.cipher.notify;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.messaging.AttachmentIo;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.security.LockStore;

public final class MessageSyncManager_Factory implements Factory<MessageSyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CipherApi> apiProvider;

  private final Provider<MessagingManager> messagingProvider;

  private final Provider<AttachmentIo> attachmentIoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<LockStore> lockStoreProvider;

  public MessageSyncManager_Factory(Provider<Context> contextProvider,
      Provider<CipherApi> apiProvider, Provider<MessagingManager> messagingProvider,
      Provider<AttachmentIo> attachmentIoProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<LockStore> lockStoreProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.messagingProvider = messagingProvider;
    this.attachmentIoProvider = attachmentIoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.lockStoreProvider = lockStoreProvider;
  }

  /**
   * Java evaluates the arguments left to right, so the providers are asked in the listed order. If
   * one throws, the later providers are never asked and nothing is constructed.
   */
  @Override
  public MessageSyncManager get() {
    return newInstance(contextProvider.get(), apiProvider.get(), messagingProvider.get(), attachmentIoProvider.get(), tokenStoreProvider.get(), lockStoreProvider.get());
  }

  public static MessageSyncManager_Factory create(Provider<Context> contextProvider,
      Provider<CipherApi> apiProvider, Provider<MessagingManager> messagingProvider,
      Provider<AttachmentIo> attachmentIoProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<LockStore> lockStoreProvider) {
    return new MessageSyncManager_Factory(contextProvider, apiProvider, messagingProvider, attachmentIoProvider, tokenStoreProvider, lockStoreProvider);
  }

  /**
   * Usable without any providers when all six dependencies are already at hand. The argument order
   * must match the constructor's parameter order.
   */
  public static MessageSyncManager newInstance(Context context, CipherApi api,
      MessagingManager messaging, AttachmentIo attachmentIo, TokenStore tokenStore,
      LockStore lockStore) {
    return new MessageSyncManager(context, api, messaging, attachmentIo, tokenStore, lockStore);
  }
}
