/*
 * Checks what WipeController removes at each WipeDepth, for one chat and for the whole app, using
 * two chats whose peers stay offline. twoChats must run first: it signs the app up, befriends Bob
 * and Carol, sends one message to each and takes the controller from a launched activity. Local
 * effects are read from the app's messages, server effects from each peer's view of its chat and
 * friends.
 */
package uk.co.beltebex.cipher.security

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitUntil

/** What each wipe depth removes, here and on the server, for one chat or the whole account. */
@RunWith(AppTestRunner::class)
class WipeControllerTest {
    private lateinit var bob: PeerDevice
    private lateinit var carol: PeerDevice
    private lateinit var withBob: String
    private lateinit var withCarol: String
    private lateinit var wipes: WipeController

    /** Alice (the app) has a chat with Bob and one with Carol, a message sent in each. */
    private fun twoChats() {
        signUp(app.sessionManager)
        bob = PeerDevice().signUp("Bob", online = false)
        withBob = directChatWith(bob)
        carol = PeerDevice().signUp("Carol", online = false)
        withCarol = directChatWith(carol)
        runBlocking {
            appDeps.messaging().sendText(withBob, "to Bob")
            appDeps.messaging().sendText(withCarol, "to Carol")
        }
        wipes = launch().get().wipeController
    }

    /**
     * The texts in the first list observeMessages emits for the chat.
     */
    private fun local(chat: String) = runBlocking { appDeps.messaging().observeMessages(chat).first().map { it.text } }
    /**
     * How many messages of the chat the peer gets back from the server.
     */
    private fun onServer(peer: PeerDevice, chat: String) = runBlocking { peer.api.messages(chat).messages.size }
    private fun friendsOf(peer: PeerDevice) = runBlocking { peer.api.friends().size }

    /**
     * Polls until the chat's local texts match, as a wipe's effect is not assumed to be immediate.
     */
    private fun expect(what: String, chat: String, texts: List<String>) =
        waitUntil(what) { local(chat) == texts }

    @Test fun softHidesItsScopeOnlyAndRestoreBringsItBack() {
        twoChats()
        wipes.wipe(LockScope.Conversation(withBob), WipeDepth.SOFT_RECOVERABLE)
        expect("Bob's chat hidden", withBob, emptyList())
        assertEquals(listOf("to Carol"), local(withCarol))
        runBlocking { wipes.restore(LockScope.Conversation(withBob)) }
        assertEquals(listOf("to Bob"), local(withBob))
        wipes.wipe(LockScope.App, WipeDepth.SOFT_RECOVERABLE)
        expect("Carol's chat hidden", withCarol, emptyList())
        // Bob's chat, restored above, is hidden again by the app-wide wipe.
        assertEquals(emptyList<String>(), local(withBob))
        runBlocking { wipes.restore(LockScope.App) }
        assertEquals(listOf("to Carol"), local(withCarol))
        // Nothing left the device.
        assertEquals(listOf(1, 1, 1, 1), listOf(onServer(bob, withBob), onServer(carol, withCarol), friendsOf(bob), friendsOf(carol)))
    }

    @Test fun localDeletesOnTheDeviceAndAnAccountWideWipeDropsFriends() {
        twoChats()
        wipes.wipe(LockScope.Conversation(withBob), WipeDepth.LOCAL)
        expect("Bob's chat cleared", withBob, emptyList())
        // Restoring the whole app leaves Bob's chat empty, since LOCAL deletes rather than hides.
        runBlocking { wipes.restore(LockScope.App) }
        assertEquals(listOf(emptyList(), listOf("to Carol")), listOf(local(withBob), local(withCarol)))
        assertEquals(listOf(1, 1), listOf(friendsOf(bob), friendsOf(carol)))
        wipes.wipe(LockScope.App, WipeDepth.LOCAL)
        expect("Carol's chat cleared", withCarol, emptyList())
        // The app-wide LOCAL wipe removes friendships, and the peers only see that through the
        // server, so it is polled.
        waitUntil("friends dropped") { friendsOf(bob) + friendsOf(carol) == 0 }
        // The server still has both messages, so LOCAL stays on the device.
        assertEquals(listOf(1, 1), listOf(onServer(bob, withBob), onServer(carol, withCarol)))
    }

    @Test fun localAndServerPurgesTheChatOnTheServerToo() {
        twoChats()
        wipes.wipe(LockScope.Conversation(withBob), WipeDepth.LOCAL_AND_SERVER)
        expect("Bob's chat cleared", withBob, emptyList())
        waitUntil("Alice's messages gone from the server") { onServer(bob, withBob) == 0 }
        // Only Bob's chat was purged; Carol's chat and both friendships are untouched.
        assertEquals(listOf(1, 1, 1), listOf(onServer(carol, withCarol), friendsOf(bob), friendsOf(carol)))
        assertEquals(listOf("to Carol"), local(withCarol))
    }
}
