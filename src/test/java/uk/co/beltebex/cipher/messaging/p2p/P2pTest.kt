/*
 * Drives peer-to-peer chats through the app's UI against a simulated peer from directChat. connect
 * is the shared setup: it opens the chat, starts the request from the top bar and has the peer
 * accept. It returns only when the app shows the connected banner and the peer session reports
 * CONNECTED, so later steps can send at once. The app side is checked through screen text or its
 * own message store, and the peer side through peerRows. Other tests cover a request started by
 * the peer, sending an attachment in chunks, expiry after viewing, the peer leaving, and the offer
 * to send via the server when the peer is offline.
 */
package uk.co.beltebex.cipher.messaging.p2p

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.messaging.AttachmentIo
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.DirectChat
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.appOnline
import uk.co.beltebex.cipher.testing.directChat
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.openChat
import uk.co.beltebex.cipher.testing.online
import uk.co.beltebex.cipher.testing.press
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
class P2pTest {
    /**
     * The full banner text shown once the data channel is open; waitFor matches it exactly.
     */
    private val connected = "Peer-to-peer · messages disappear after 30 minutes"

    /**
     * chat and peerSession are assigned only in connect, so tests that skip connect must not read
     * them.
     */
    private lateinit var chat: DirectChat
    private lateinit var peerSession: P2pSession

    /** Opens P2P from the chat's top bar; the peer accepts the request it gets. */
    private fun connect() {
        chat = directChat()
        appOnline()
        openChat(chat.conversationId)
        press("Peer-to-peer")
        // incoming stays null until the request reaches the peer, and the `!!` on the next line
        // would throw without this wait.
        waitUntil("the peer's request") { chat.peer.p2p.incoming.value != null }
        peerSession = chat.peer.p2p.acceptIncoming(chat.peer.p2p.incoming.value!!)
        waitFor(connected, timeoutMs = 30_000)
        waitUntil("the peer's channel") { peerSession.status.value == P2pStatus.CONNECTED }
    }

    /**
     * first() takes one snapshot of the peer's P2P rows rather than following updates, so callers
     * poll it inside waitUntil.
     */
    private fun peerRows() = runBlocking { chat.peer.messaging.observeP2p(chat.conversationId).first() }

    @Test fun q1_peerToPeerFromTheChatOpensTheDataChannel() {
        connect()
        waitFor("Bob")
        waitUntil("the peer connected") { peerSession.status.value == P2pStatus.CONNECTED }
    }

    @Test fun q2_incomingRequestPromptOpensTheP2pScreen() {
        val chat = directChat()
        appOnline()
        launch()
        // Here the peer starts the request, the reverse of connect, and targets the app's own
        // account id.
        val session = runBlocking { chat.peer.p2p.startOutgoing(chat.conversationId, app.tokenStore.accountId!!) }
        waitFor("Direct chat request")
        press("Open")
        waitFor(connected, timeoutMs = 30_000)
        waitUntil("the peer connected") { session.status.value == P2pStatus.CONNECTED }
    }

    @Test fun q3_textGoesBothWaysOverTheChannel() {
        connect()
        type("Ephemeral message", "hello direct")
        press("Send")
        // !it.mine selects the row the peer received, not one it sent.
        waitUntil("the text at the peer") { peerRows().any { it.text == "hello direct" && !it.mine } }
        peerSession.sendText("hi back")
        waitFor("hi back")
    }

    @Test fun q4_attachmentArrivesWholeInBeginChunkEndFrames() {
        connect()
        // Three chunks: two full, one short.
        val bytes = ByteArray(40_000) { (it % 251).toByte() }
        // The file is written into a captures folder in the app's cache, created if absent, so
        // AttachmentIo can give it a content URI like a real capture.
        val file = File(File(app.cacheDir, "captures").apply { mkdirs() }, "notes.bin").apply { writeBytes(bytes) }
        val io = AttachmentIo(app)
        peerSession.sendAttachment(io.fromUri(io.contentUriFor(file)))
        waitFor("notes.bin")
        // The app's store must hold exactly one received P2P row. Its saved file must match the
        // sent bytes one for one, which shows the chunks were joined back in order.
        val row = runBlocking { appDeps.messaging().observeP2p(chat.conversationId).first() }.single { !it.mine }
        assertEquals(bytes.toList(), File(row.localPath!!).readBytes().toList())
    }

    @Test fun q5_viewedMessagesGoSevenDaysAndThirtyMinutesAfterViewing() {
        connect()
        peerSession.sendText("older")
        peerSession.sendText("newer")
        waitFor("newer")
        // The app's database is opened read-write so the test can move viewedAt back without going
        // through the app.
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("cipher.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        // Waits until the app has marked both rows viewed on display. If viewedAt were still null,
        // the UPDATE below would change nothing.
        waitUntil("both marked viewed") {
            db.rawQuery("SELECT COUNT(*) FROM messages WHERE p2p = 1 AND viewedAt IS NOT NULL", null)
                .use { it.moveToFirst(); it.getInt(0) } == 2
        }
        // As if "older" was viewed 7 days and 31 minutes ago and "newer" 7 days and 29 minutes ago.
        val week = 7 * 24 * 60
        // viewedAt is handled in milliseconds. For "older" the shift is (10,080 + 31) × 60,000 =
        // 606,660,000 ms, one minute past the seven days and thirty minutes in the test's name.
        // "newer" stays one minute short of that limit.
        db.execSQL("UPDATE messages SET viewedAt = viewedAt - ? WHERE text = ?", arrayOf((week + 31) * 60_000L, "older"))
        db.execSQL("UPDATE messages SET viewedAt = viewedAt - ? WHERE text = ?", arrayOf((week + 29) * 60_000L, "newer"))
        db.close()
        // The foreground hook runs the expiry pass that the assertions below observe.
        app.p2pManager.onForeground()
        waitUntil("'older' reaped") { !shows("older") }
        assertTrue(shows("newer"))
    }

    @Test fun peerLeavingEndsTheSessionOnThisSide() {
        connect()
        // Only the peer closes its session, so the notice below shows the app reacted to the
        // remote close.
        peerSession.close()
        waitFor("P2P session ended")
    }

    @Test fun q6_unreachablePeerOffersSendingViaTheServer() {
        val chat = directChat()
        // Sending the peer to the background takes it offline. The check waits until the app
        // reports it offline, so the chat then finds the peer unreachable.
        chat.peer.p2p.onBackground()
        waitUntil("the peer offline") { !online(chat.peer.tokens.accountId!!) }
        openChat(chat.conversationId)
        press("Peer-to-peer")
        waitFor("Bob is unreachable")
        press("Send via server")
        // The ordinary chat screen is back, identified by its call button, and the P2P screen has
        // closed.
        waitFor("Voice call")
        waitUntil("the P2P screen gone") { !shows("Bob is unreachable") }
    }
}
