/*
 * Fills four fields of an existing MessageActionReceiver: the messaging manager, API, message DAO
 * and sync manager. The injector keeps one Provider for each dependency. injectMembers pulls one
 * value from every provider and hands each to a static setter, which assigns it directly to the
 * matching field.
 */
package uk.co.beltebex.cipher.notify;

import dagger.MembersInjector;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.api.CipherApi;
import uk.co.beltebex.cipher.data.local.MessageDao;
import uk.co.beltebex.cipher.messaging.MessagingManager;

public final class MessageActionReceiver_MembersInjector implements MembersInjector<MessageActionReceiver> {
  private final Provider<MessagingManager> messagingProvider;

  private final Provider<CipherApi> apiProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<MessageSyncManager> syncManagerProvider;

  public MessageActionReceiver_MembersInjector(Provider<MessagingManager> messagingProvider,
      Provider<CipherApi> apiProvider, Provider<MessageDao> messageDaoProvider,
      Provider<MessageSyncManager> syncManagerProvider) {
    this.messagingProvider = messagingProvider;
    this.apiProvider = apiProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.syncManagerProvider = syncManagerProvider;
  }

  public static MembersInjector<MessageActionReceiver> create(
      Provider<MessagingManager> messagingProvider, Provider<CipherApi> apiProvider,
      Provider<MessageDao> messageDaoProvider, Provider<MessageSyncManager> syncManagerProvider) {
    return new MessageActionReceiver_MembersInjector(messagingProvider, apiProvider, messageDaoProvider, syncManagerProvider);
  }

  /**
   * Reads the providers in the order messaging, API, DAO, sync manager, once per call. Injecting
   * the same receiver twice overwrites every field with newly requested values. An exception from
   * any provider leaves the later fields unassigned.
   */
  @Override
  public void injectMembers(MessageActionReceiver instance) {
    injectMessaging(instance, messagingProvider.get());
    injectApi(instance, apiProvider.get());
    injectMessageDao(instance, messageDaoProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
  }

  /**
   * These assignments reach the fields directly, so the fields need at least package visibility.
   */
  public static void injectMessaging(MessageActionReceiver instance, MessagingManager messaging) {
    instance.messaging = messaging;
  }

  public static void injectApi(MessageActionReceiver instance, CipherApi api) {
    instance.api = api;
  }

  public static void injectMessageDao(MessageActionReceiver instance, MessageDao messageDao) {
    instance.messageDao = messageDao;
  }

  public static void injectSyncManager(MessageActionReceiver instance, MessageSyncManager syncManager) {
    instance.syncManager = syncManager;
  }
}
