package uk.co.beltebex.cipher.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Only the observe queries filter hidden = 0. byId, pendingOutbox and the p2p reaping also see
 * hidden rows.
 */
@Dao
@Suppress("TooManyFunctions")
interface MessageDao {

    /** visible messages (hidden = 0). */
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND hidden = 0 ORDER BY seq ASC",
    )
    fun observe(conversationId: String): Flow<List<MessageEntity>>

    /** media / files. */
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND hidden = 0 " +
            "AND kind != 'text' ORDER BY timestamp DESC",
    )
    fun observeAttachments(conversationId: String): Flow<List<MessageEntity>>

    /**
     * COALESCE turns the NULL that MAX gives for an empty conversation into 0.
     */
    @Query("SELECT COALESCE(MAX(seq), 0) FROM messages WHERE conversationId = :conversationId")
    suspend fun maxSeq(conversationId: String): Long

    /**
     * REPLACE deletes the conflicting row and inserts the new one whole. localPath, hidden,
     * viewedAt and pendingOutbox take the incoming entity's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(messages: List<MessageEntity>)

    /**
     * An unknown id matches no row and does nothing.
     */
    @Query(
        "UPDATE messages SET pendingOutbox = 0 WHERE id = :messageId",
    )
    suspend fun markOutboxSent(messageId: String)

    /**
     * Hidden and pending-outbox rows in the conversation are deleted too.
     */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun clearConversation(conversationId: String)

    /** delete specific messages by id. */
    @Query("DELETE FROM messages WHERE id IN (:messageIds)")
    suspend fun deleteByIds(messageIds: List<String>)

    @Query("DELETE FROM messages")
    suspend fun clearAll()

    /** set the local file path on an existing message. */
    @Query("UPDATE messages SET localPath = :localPath WHERE id = :messageId")
    suspend fun setLocalPath(messageId: String, localPath: String)

    // ── hidden messages ───────────────────────────────────────────────

    /** hide all messages in a conversation (flip hidden flag). */
    @Query("UPDATE messages SET hidden = 1 WHERE conversationId = :conversationId")
    suspend fun hideConversation(conversationId: String)

    /** unhide all messages in a conversation. */
    @Query("UPDATE messages SET hidden = 0 WHERE conversationId = :conversationId")
    suspend fun restoreConversation(conversationId: String)

    /** hide every message across all conversations. */
    @Query("UPDATE messages SET hidden = 1")
    suspend fun hideAll()

    /** restore every hidden message. */
    @Query("UPDATE messages SET hidden = 0")
    suspend fun restoreAll()

    /** count of hidden messages in a conversation. */
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId AND hidden = 1")
    fun observeHiddenCount(conversationId: String): Flow<Int>

    /** total hidden messages across all conversations. */
    @Query("SELECT COUNT(*) FROM messages WHERE hidden = 1")
    fun observeHiddenCount(): Flow<Int>

    // ── view-once media ───────────────────────────────────────────────

    @Query("SELECT * FROM messages WHERE id = :messageId")
    suspend fun byId(messageId: String): MessageEntity?

    /** mark a view-once message as viewed. */
    @Query("UPDATE messages SET viewedAt = :viewedAt WHERE id = :messageId")
    suspend fun markViewed(messageId: String, viewedAt: Long)

    // ── p2p (client-to-client) ────────────────────────────────────────

    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND p2p = 1 " +
            "AND hidden = 0 ORDER BY seq ASC",
    )
    fun observeP2p(conversationId: String): Flow<List<MessageEntity>>

    /**
     * delete expired p2p messages: viewedAt set and viewedAt + 7 days < cutoff.
     *
     * The window is 604,800,000 ms, so viewedAt and cutoff must both be epoch millis. The test is
     * strict: viewedAt 0 is deleted only when cutoff ≥ 604,800,001. Hidden rows are deleted as
     * well.
     */
    @Query(
        "DELETE FROM messages WHERE p2p = 1 AND viewedAt IS NOT NULL " +
            "AND (viewedAt + 1000 * 60 * 60 * 24 * 7) < :cutoff",
    )
    suspend fun reapViewedP2p(cutoff: Long)

    /**
     * p2p messages viewed more than 7 days before the cutoff.
     *
     * 1000 * 3600 equals 1000 * 60 * 60, so this selects exactly the rows reapViewedP2p deletes.
     * It lets their files be read first. Keep both windows equal.
     */
    @Query(
        "SELECT * FROM messages WHERE p2p = 1 AND viewedAt IS NOT NULL " +
            "AND (viewedAt + 1000 * 3600 * 24 * 7) < :cutoff",
    )
    suspend fun expiredP2p(cutoff: Long): List<MessageEntity>

    /** mark p2p message viewed timestamp (only if not yet set). */
    @Query("UPDATE messages SET viewedAt = :viewedAt WHERE id = :messageId AND viewedAt IS NULL")
    suspend fun markP2pViewed(messageId: String, viewedAt: Long)

    /** messages pending in the outbox for a conversation, oldest first. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND pendingOutbox = 1 ORDER BY timestamp ASC")
    suspend fun pendingOutbox(conversationId: String): List<MessageEntity>

    /** distinct conversations with pending outbox messages. */
    @Query("SELECT DISTINCT conversationId FROM messages WHERE pendingOutbox = 1")
    suspend fun conversationsWithOutbox(): List<String>

    /**
     * count of unviewed p2p messages in a conversation.
     *
     * Hidden messages are not counted, matching observeP2p.
     */
    @Query(
        "SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId AND p2p = 1 AND viewedAt IS NULL AND hidden = 0",
    )
    fun observeUnviewedP2pCount(conversationId: String): Flow<Int>
}
