package uk.co.beltebex.cipher.messaging.p2p

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
     * Lets the last frames run before the next test: Compose's main-thread dispatcher is shared by
     * every test, and a frame still pending when the looper is reset leaves it waiting for good.
     */

    private val connected = "Peer-to-peer · messages disappear after 30 minutes"

    private lateinit var chat: DirectChat
    private lateinit var peerSession: P2pSession

    /** Opens P2P from the chat's top bar; the peer accepts the request it gets. */
    private fun connect() {
        chat = directChat()
        appOnline()
        openChat(chat.conversationId)
        press("Peer-to-peer")
        waitUntil("the peer's request") { chat.peer.p2p.incoming.value != null }
        peerSession = chat.peer.p2p.acceptIncoming(chat.peer.p2p.incoming.value!!)
        waitFor(connected, timeoutMs = 30_000)
        waitUntil("the peer's channel") { peerSession.status.value == P2pStatus.CONNECTED }
    }


    @Test fun q1_peerToPeerFromTheChatOpensTheDataChannel() {
        connect()
        waitFor("Bob")
        waitUntil("the peer connected") { peerSession.status.value == P2pStatus.CONNECTED }
    }

    @Test fun q2_incomingRequestPromptOpensTheP2pScreen() {
        val chat = directChat()
        appOnline()
        launch()
        val session = runBlocking { chat.peer.p2p.startOutgoing(chat.conversationId, app.tokenStore.accountId!!) }
        waitFor("Direct chat request")
        press("Open")
        waitFor(connected, timeoutMs = 30_000)
        waitUntil("the peer connected") { session.status.value == P2pStatus.CONNECTED }
    }

    @Test fun peerLeavingEndsTheSessionOnThisSide() {
        connect()
        peerSession.close()
        waitFor("P2P session ended")
    }

    @Test fun q6_unreachablePeerOffersSendingViaTheServer() {
        val chat = directChat()
        chat.peer.p2p.onBackground()
        waitUntil("the peer offline") { !online(chat.peer.tokens.accountId!!) }
        openChat(chat.conversationId)
        press("Peer-to-peer")
        waitFor("Bob is unreachable")
        press("Send via server")
        waitFor("Voice call")
        waitUntil("the P2P screen gone") { !shows("Bob is unreachable") }
    }
}
