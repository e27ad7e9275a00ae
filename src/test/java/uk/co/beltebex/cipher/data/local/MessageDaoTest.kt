/*
 * Checks the Room message DAO against an in-memory CipherDatabase. The tests cover ordering by
 * seq, hiding and restoring a conversation, listing attachments, the one-time viewed stamp on p2p
 * rows, and removing viewed p2p rows after a cutoff. JUnit builds a new instance per test, so each
 * test gets an empty database, which close() releases afterwards.
 */
package uk.co.beltebex.cipher.data.local

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.HostRunner

@RunWith(HostRunner::class)
class MessageDaoTest {
    /**
     * Main-thread queries are allowed because the DAO's non-suspending calls run directly on the
     * test thread inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(), CipherDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val dao = db.messageDao()

    @After fun close() = db.close()

    /**
     * The helper's last argument defaults to seq, so ordering by either agrees unless a test sets
     * at; the text is "t" plus the id.
     */
    private fun msg(id: String, seq: Long, conv: String = "c1", kind: String = "text", at: Long = seq) =
        MessageEntity(id, conv, "a1", "t$id", seq, false, at, kind = kind)

    @Test fun observeOrdersBySeqAndHidesHiddenRows() = runBlocking {
        // The rows go in out of order, plus one row in conversation c2, so observe has to both
        // filter by conversation and sort by seq.
        dao.upsert(listOf(msg("m3", 3), msg("m1", 1), msg("m2", 2), msg("x", 9, conv = "c2")))
        assertEquals(listOf("m1", "m2", "m3"), dao.observe("c1").first().map { it.messageId })
        assertEquals(3L, dao.maxSeq("c1"))
        // A conversation with no rows gives 0, not null.
        assertEquals(0L, dao.maxSeq("empty"))
        // Hidden rows drop out of observe but still count in observeHiddenCount, until restoreAll
        // brings all three back.
        dao.hideConversation("c1")
        assertEquals(emptyList<MessageEntity>(), dao.observe("c1").first())
        assertEquals(3, dao.observeHiddenCount("c1").first())
        dao.restoreAll()
        assertEquals(3, dao.observe("c1").first().size)
    }

    @Test fun attachmentsAreNonTextNewestFirst() = runBlocking {
        // The text row is left out; img (at 10) and voice (at 20) come newest first, so voice
        // precedes img.
        dao.upsert(listOf(msg("t", 1), msg("img", 2, kind = "image", at = 10), msg("voice", 3, kind = "voice", at = 20)))
        assertEquals(listOf("voice", "img"), dao.observeAttachments("c1").first().map { it.messageId })
    }

    @Test fun viewedP2pRowsExpireOnceViewedAWeekBeforeTheCutoff() = runBlocking {
        // A week is 604,800,000 ms.
        val week = 7 * 24 * 3_600_000L
        dao.upsert(listOf(msg("p", 1).copy(p2p = true), msg("q", 2).copy(p2p = true), msg("s", 3)))
        // Row s is not p2p, so marking it viewed must not make it expire; q is p2p but never
        // viewed.
        dao.markP2pViewed("p", 1_000)
        dao.markP2pViewed("s", 1_000)
        // Viewed at 1,000, row p is exactly a week old at 1,000 + week and is not yet expired; at
        // 1,001 + week it is, so the cutoff is strict.
        assertEquals(emptyList<String>(), dao.expiredP2p(1_000 + week).map { it.messageId })
        dao.reapViewedP2p(1_000 + week)
        assertEquals("p", dao.byId("p")?.messageId)
        assertEquals(listOf("p"), dao.expiredP2p(1_001 + week).map { it.messageId })
        dao.reapViewedP2p(1_001 + week)
        assertEquals(listOf("q", "s"), listOfNotNull(dao.byId("p"), dao.byId("q"), dao.byId("s")).map { it.messageId })
    }

    @Test fun upsertReplacesAndIdQueriesUseTheKey() = runBlocking {
        dao.upsert(listOf(msg("m1", 1)))
        // The same id upserted again replaces the row instead of adding a second one.
        dao.upsert(listOf(msg("m1", 1).copy(text = "edited")))
        assertEquals("edited", dao.byId("m1")?.text)
        dao.setLocalPath("m1", "/tmp/f")
        assertEquals("/tmp/f", dao.byId("m1")?.localPath)
        dao.deleteByIds(listOf("m1"))
        assertNull(dao.byId("m1"))
    }

    @Test fun p2pViewedIsSetOnce() = runBlocking {
        dao.upsert(listOf(msg("p", 1).copy(p2p = true)))
        assertEquals(1, dao.observeUnviewedP2pCount("c1").first())
        dao.markP2pViewed("p", 100)
        // The second mark at 200 leaves the first stamp of 100, and the unviewed count stays at 0.
        dao.markP2pViewed("p", 200)
        assertEquals(100L, dao.byId("p")?.viewedAt)
        assertEquals(0, dao.observeUnviewedP2pCount("c1").first())
    }
}
