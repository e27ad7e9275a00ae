/*
 * Builds ChatMediaViewModel instances from three stored providers. The constructor only keeps
 * them. Each get() pulls one MessagingManager, one AttachmentIo and one SavedStateHandle in that
 * order, and newInstance() passes them by position to the view model constructor.
 */
package uk.co.beltebex.cipher.ui.messaging;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.messaging.AttachmentIo;
import uk.co.beltebex.cipher.messaging.MessagingManager;

public final class ChatMediaViewModel_Factory implements Factory<ChatMediaViewModel> {
  private final Provider<MessagingManager> messagingProvider;

  private final Provider<AttachmentIo> attachmentIoProvider;

  /**
   * The handle comes from a provider like the other dependencies, so each get() receives whatever
   * that provider returns at call time, not a handle fixed when the factory was created.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ChatMediaViewModel_Factory(Provider<MessagingManager> messagingProvider,
      Provider<AttachmentIo> attachmentIoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.messagingProvider = messagingProvider;
    this.attachmentIoProvider = attachmentIoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatMediaViewModel get() {
    return newInstance(messagingProvider.get(), attachmentIoProvider.get(), savedStateHandleProvider.get());
  }

  public static ChatMediaViewModel_Factory create(
      Provider<MessagingManager> messagingProvider,
      Provider<AttachmentIo> attachmentIoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatMediaViewModel_Factory(messagingProvider, attachmentIoProvider, savedStateHandleProvider);
  }

  /**
   * Arguments are passed by position, so their order here has to stay the same as
   * ChatMediaViewModel's constructor.
   */
  public static ChatMediaViewModel newInstance(MessagingManager messaging, AttachmentIo attachmentIo,
      SavedStateHandle savedStateHandle) {
    return new ChatMediaViewModel(messaging, attachmentIo, savedStateHandle);
  }
}
