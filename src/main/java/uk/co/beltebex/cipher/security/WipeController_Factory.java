/*
 * Supplies WipeController objects from two dependencies, a MessageDao and a CipherRepository.
 * get() reads each provider once, the DAO first, and passes both to newInstance, which calls the
 * constructor. No instance is kept, so every get() builds a new WipeController.
 */
package uk.co.beltebex.cipher.security;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.cipher.data.local.MessageDao;
import uk.co.beltebex.cipher.data.repository.CipherRepository;

public final class WipeController_Factory implements Factory<WipeController> {
  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<CipherRepository> repositoryProvider;

  public WipeController_Factory(Provider<MessageDao> messageDaoProvider,
      Provider<CipherRepository> repositoryProvider) {
    this.messageDaoProvider = messageDaoProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WipeController get() {
    return newInstance(messageDaoProvider.get(), repositoryProvider.get());
  }

  public static WipeController_Factory create(Provider<MessageDao> messageDaoProvider,
      Provider<CipherRepository> repositoryProvider) {
    return new WipeController_Factory(messageDaoProvider, repositoryProvider);
  }

  /**
   * The argument order mirrors the constructor, DAO then repository, and it must stay in step with
   * it.
   */
  public static WipeController newInstance(MessageDao messageDao, CipherRepository repository) {
    return new WipeController(messageDao, repository);
  }
}
