/*
 * Supplies the MessageDao by fetching the CipherDatabase from its provider and calling
 * DatabaseModule.messageDao with it. The constructor and create only keep the provider. Each get
 * goes through the provider again, so the DAO always comes from whatever database that provider
 * holds.
 */
package uk.co.beltebex.cipher.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import uk.co.beltebex.cipher.data.local.CipherDatabase;
import uk.co.beltebex.cipher.data.local.MessageDao;

/**
 * Supplies the MessageDao from DatabaseModule.messageDao.
 * The component calls the static messageDao method directly.
 */
public final class DatabaseModule_MessageDaoFactory implements Factory<MessageDao> {
  private final Provider<CipherDatabase> dbProvider;

  public DatabaseModule_MessageDaoFactory(Provider<CipherDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessageDao get() {
    return messageDao(dbProvider.get());
  }

  public static DatabaseModule_MessageDaoFactory create(Provider<CipherDatabase> dbProvider) {
    return new DatabaseModule_MessageDaoFactory(dbProvider);
  }

  public static MessageDao messageDao(CipherDatabase db) {
    // A null DAO from DatabaseModule becomes an exception here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.messageDao(db));
  }
}
