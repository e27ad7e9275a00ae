/*
 * Provides the Room database and its message DAO to the singleton component. The database is built
 * once per component and then shared. Each DAO request is answered from that shared database.
 */
package uk.co.beltebex.cipher.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import uk.co.beltebex.cipher.data.local.CipherDatabase
import uk.co.beltebex.cipher.data.local.MessageDao

/** The local message store, upgraded in place through every schema version. */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Opens cipher.db through Room. The five listed migrations form a chain from version 1 to
     * version 6, so an older database is upgraded one step at a time along it.
     */
    @Provides
    @Singleton
    fun cipherDatabase(@ApplicationContext context: Context): CipherDatabase =
        Room.databaseBuilder(context, CipherDatabase::class.java, "cipher.db")
            .addMigrations(
                CipherDatabase.MIGRATION_1_2,
                CipherDatabase.MIGRATION_2_3,
                CipherDatabase.MIGRATION_3_4,
                CipherDatabase.MIGRATION_4_5,
                CipherDatabase.MIGRATION_5_6,
            )
            .build()

    /**
     * Left unscoped, so each injection asks the shared database for its DAO again.
     */
    @Provides
    fun messageDao(db: CipherDatabase): MessageDao = db.messageDao()
}
