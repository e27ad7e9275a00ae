/*
 * Defines the Room database over the single messages table at schema version 6, exposes its DAO,
 * and supplies one migration for each version step from 1 to 6. Each migration only adds columns
 * with ALTER TABLE, so existing rows and their data stay in place. Room runs the steps in sequence
 * when it opens an older file, so version 6 here must equal the end version of the last migration.
 */
package uk.co.beltebex.cipher.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * exportSchema = false stops Room from writing a schema JSON file, and raising version requires
 * adding a matching Migration below.
 */
@Database(entities = [MessageEntity::class], version = 6, exportSchema = false)
abstract class CipherDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao

    companion object {
        // preserve existing message history when adding attachment columns.
        // existing rows get kind = "text"; new columns default to null.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // After migrate returns, Room checks the table against MessageEntity, so each column's
            // name, type and nullability must match the entity's fields or opening the database
            // fails.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN kind TEXT NOT NULL DEFAULT 'text'")
                db.execSQL("ALTER TABLE messages ADD COLUMN mime TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN fileName TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentSize INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentId TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentKey TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN attachmentIv TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN durationMs INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN width INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN height INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN localPath TEXT")
            }
        }

        // hidden flag. defaults to 0 (visible).
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0")
            }
        }

        // view-once media: viewOnce flag, measured view duration, viewedAt timestamp.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only allows a NOT NULL column to be added with ALTER TABLE when it has a
                // non-null default, which is why every NOT NULL column in these migrations carries
                // a DEFAULT.
                db.execSQL("ALTER TABLE messages ADD COLUMN viewOnce INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN viewDurationMs INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN viewedAt INTEGER")
            }
        }

        // p2p (client-to-client) columns: p2p flag, pendingOutbox flag and peerDeviceId.
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN p2p INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN pendingOutbox INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN peerDeviceId TEXT")
            }
        }

        // call log columns.
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each ADD COLUMN fails if the column already exists, so a migration can run only
                // once against a given file.
                db.execSQL("ALTER TABLE messages ADD COLUMN callId TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN callOutcome TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN callVideo INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN callStartedAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN callAnsweredAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN callEndedAt INTEGER")
            }
        }
    }
}
