/*
 * Builds ConversationDetailViewModel from ten dependencies held as providers: messaging,
 * attachment IO, voice recording, lock store and manager, wipe control, the repository, calls,
 * tokens and the saved state handle. The constructor and create() only store the providers, so
 * nothing is resolved until get() runs. Each get() calls every provider once, left to right in
 * field order, and hands the results to newInstance(), the one place that calls the view model
 * constructor. If a provider throws, the build stops before any later provider is asked.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.auth.TokenStore;
import uk.co.beltebex.cipher.data.repository.CipherRepository;
import uk.co.beltebex.cipher.messaging.AttachmentIo;
import uk.co.beltebex.cipher.messaging.MessagingManager;
import uk.co.beltebex.cipher.messaging.VoiceRecorder;
import uk.co.beltebex.cipher.messaging.call.CallManager;
import uk.co.beltebex.cipher.security.LockManager;
import uk.co.beltebex.cipher.security.LockStore;
import uk.co.beltebex.cipher.security.WipeController;

public final class ConversationDetailViewModel_Factory implements Factory<ConversationDetailViewModel> {
  private final Provider<MessagingManager> messagingProvider;

  private final Provider<AttachmentIo> attachmentIoProvider;

  private final Provider<VoiceRecorder> voiceRecorderProvider;

  private final Provider<LockStore> lockStoreProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<WipeController> wipeControllerProvider;

  private final Provider<CipherRepository> repositoryProvider;

  private final Provider<CallManager> callManagerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Parameters are stored one-to-one into fields of the same type. get() reads the fields in this
   * same order, so a new dependency needs a field, a parameter here and in create(), and a
   * matching slot in get() and newInstance().
   */
  public ConversationDetailViewModel_Factory(Provider<MessagingManager> messagingProvider,
      Provider<AttachmentIo> attachmentIoProvider,
      Provider<VoiceRecorder> voiceRecorderProvider, Provider<LockStore> lockStoreProvider,
      Provider<LockManager> lockManagerProvider, Provider<WipeController> wipeControllerProvider,
      Provider<CipherRepository> repositoryProvider, Provider<CallManager> callManagerProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.messagingProvider = messagingProvider;
    this.attachmentIoProvider = attachmentIoProvider;
    this.voiceRecorderProvider = voiceRecorderProvider;
    this.lockStoreProvider = lockStoreProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.wipeControllerProvider = wipeControllerProvider;
    this.repositoryProvider = repositoryProvider;
    this.callManagerProvider = callManagerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ConversationDetailViewModel get() {
    // All ten providers are called on every get(). Unscoped bindings yield fresh dependencies for
    // each view model, while scoped bindings return the same shared object each time.
    return newInstance(messagingProvider.get(), attachmentIoProvider.get(), voiceRecorderProvider.get(), lockStoreProvider.get(), lockManagerProvider.get(), wipeControllerProvider.get(), repositoryProvider.get(), callManagerProvider.get(), tokenStoreProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static equivalent of the constructor that adds no checks. A null provider is accepted here and
   * only fails with a NullPointerException when get() dereferences it.
   */
  public static ConversationDetailViewModel_Factory create(
      Provider<MessagingManager> messagingProvider,
      Provider<AttachmentIo> attachmentIoProvider,
      Provider<VoiceRecorder> voiceRecorderProvider, Provider<LockStore> lockStoreProvider,
      Provider<LockManager> lockManagerProvider, Provider<WipeController> wipeControllerProvider,
      Provider<CipherRepository> repositoryProvider, Provider<CallManager> callManagerProvider,
      Provider<TokenStore> tokenStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ConversationDetailViewModel_Factory(messagingProvider, attachmentIoProvider, voiceRecorderProvider, lockStoreProvider, lockManagerProvider, wipeControllerProvider, repositoryProvider, callManagerProvider, tokenStoreProvider, savedStateHandleProvider);
  }

  /**
   * Can also be called directly by code that already holds all ten objects. The argument order
   * must mirror ConversationDetailViewModel's constructor, because values are passed by position.
   */
  public static ConversationDetailViewModel newInstance(MessagingManager messaging,
      AttachmentIo attachmentIo, VoiceRecorder voiceRecorder, LockStore lockStore,
      LockManager lockManager, WipeController wipeController, CipherRepository repository,
      CallManager callManager, TokenStore tokenStore, SavedStateHandle savedStateHandle) {
    return new ConversationDetailViewModel(messaging, attachmentIo, voiceRecorder, lockStore, lockManager, wipeController, repository, callManager, tokenStore, savedStateHandle);
  }
}
