/*
 * Runs the app's messaging manager against a PeerDevice signed in as a second account, in a direct
 * chat created per test. Every test calls signedInWithBob first, because it sets the lateinit
 * email and chat that rows() and the assertions read. Checks look at local rows from
 * observeMessages and, where the rule is about delivery or acks, at the server API or at the other
 * devices' received messages. Extra devices for either account sign in with the stored emails.
 */
package uk.co.beltebex.cipher.messaging

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.newEmail
import uk.co.beltebex.cipher.testing.png
import uk.co.beltebex.cipher.testing.received
import uk.co.beltebex.cipher.testing.signIn
import uk.co.beltebex.cipher.testing.signUp

/** The rules the conversation screen rests on, between the app and a second account's device. */
@RunWith(AppTestRunner::class)
class MessagingRulesTest {
    /**
     * A getter, so it resolves appDeps each time rather than when the test instance is built.
     */
    private val messaging get() = appDeps.messaging()
    private val bob = PeerDevice()
    private lateinit var email: String
    /**
     * Fixed in advance so that a second device can sign in to the same account later.
     */
    private val bobsEmail = newEmail()
    private lateinit var chat: String

    private fun signedInWithBob() {
        email = signUp(app.sessionManager)
        bob.signUp("Bob", bobsEmail)
        chat = directChatWith(bob)
    }

    /**
     * One snapshot of the local rows for the current chat; each call reads the store again.
     */
    private fun rows() = runBlocking { messaging.observeMessages(chat).first() }

    @Test fun syncDrainsEveryPageInSeqOrderAcksAndNeverIngestsTwice() {
        signedInWithBob()
        // The sync has to drain all 105 messages, however many pages the server splits them into.
        runBlocking { (1..105).forEach { bob.messaging.sendText(chat, "m$it") } }
        // Two syncs at once (a push and the open screen) share the work instead of repeating it.
        val got = runBlocking { coroutineScope { List(2) { async { messaging.sync(chat) } }.awaitAll() } }
        // Between them the two concurrent syncs return 105 messages, so each message is handed
        // back by exactly one of them.
        assertEquals(105, got.sumOf { it.size })
        assertEquals((1..105).map { "m$it" }, rows().map { it.text })
        // The seq list equals its own sorted, deduplicated form, so rows are ascending with no
        // repeats.
        assertEquals(rows().map { it.seq }.sorted().distinct(), rows().map { it.seq })
        // An empty server inbox afterwards shows every message was acknowledged.
        assertTrue(runBlocking { appDeps.api().messages(chat) }.messages.isEmpty())

        runBlocking { bob.messaging.sendText(chat, "last") }
        // A later sync returns only what arrived since, and the store grows to 106 rows.
        assertEquals(listOf("last"), runBlocking { messaging.sync(chat) }.map { it.text })
        assertEquals(106, rows().size)
    }

    @Test fun everyOtherDeviceGetsItsOwnEnvelopeAndTheSenderNone() {
        signedInWithBob()
        val myOtherDevice = PeerDevice().signIn(email)
        val bobsTablet = PeerDevice().signIn(bobsEmail)
        runBlocking { messaging.sendText(chat, "to every device") }
        listOf(bob, bobsTablet, myOtherDevice).forEach { device ->
            assertEquals("to every device", device.received(chat).single().text)
        }
        // On the sender's other device the copy is marked as its own.
        assertTrue(myOtherDevice.received(chat).single().mine)
        // The sending device gets no envelope, so its sync returns nothing and it holds just its
        // sent row.
        assertTrue(runBlocking { messaging.sync(chat) }.isEmpty())
        assertEquals(1, rows().size)
    }

    @Test fun aViewOnceBlobIsHandedOutOnceThenItsMessageCountsAsViewed() {
        signedInWithBob()
        val photo = png()
        runBlocking { bob.messaging.sendAttachment(chat, photo, "secret.png", "png", "image/png", "image", viewDurationMs = 5_000) }
        val id = runBlocking { messaging.sync(chat) }.single().messageId
        val opened = runBlocking { messaging.openViewOnce(id) }
        // The first open returns a path to a file with the photo's exact bytes, yet viewedAt stays
        // unset.
        assertArrayEquals(photo, File(opened!!).readBytes())
        assertNull(rows().single().viewedAt)
        // A second open (the viewer was never closed, another start) finds the blob gone.
        assertNull(runBlocking { messaging.openViewOnce(id) })
        assertNotNull(rows().single().viewedAt)
        // The sender keeps its own copy.
        val own = bob.received(chat).single()
        assertArrayEquals(photo, File(runBlocking { bob.messaging.ensureLocalFile(own.messageId) }!!).readBytes())
    }

    @Test fun aMessageTheServerDoesNotDeleteForEveryoneStaysAndTheDeleteFails() {
        signedInWithBob()
        runBlocking {
            bob.messaging.sendText(chat, "his")
            messaging.sync(chat)
            messaging.sendText(chat, "mine")
        }
        // In a direct chat the server deletes only the sender's own message.
        assertTrue(runCatching { runBlocking { messaging.deleteMessages(rows()) } }.isFailure)
        // Only the peer's message is left afterwards; this app's own "mine" is gone.
        assertEquals(listOf("his"), rows().map { it.text })
    }

    @Test fun aDisappearingMessageThatExpiredUnreadNeverArrives() {
        signedInWithBob()
        // The timer of 1 is set here, and the 1,500 ms sleep follows, so the first message has
        // expired by the time of the sync.
        runBlocking { appDeps.repository().setDisappearing(chat, 1).getOrThrow() }
        runBlocking { bob.messaging.sendText(chat, "soon gone") }
        Thread.sleep(1_500)
        runBlocking {
            // The timer is cleared before the second message, so "still here" is sent without one
            // and is the only message the sync returns.
            appDeps.repository().setDisappearing(chat, null).getOrThrow()
            bob.messaging.sendText(chat, "still here")
        }
        assertEquals(listOf("still here"), runBlocking { messaging.sync(chat) }.map { it.text })
    }
}
