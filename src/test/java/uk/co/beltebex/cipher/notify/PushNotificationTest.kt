/*
 * Checks how server pushes become notifications. deliverPushes hands each queued push for this
 * device to the messaging service, and the tests read the posted notifications back. bobWrites is
 * the common setup: register for pushes, sign up a peer, open a direct chat and send texts before
 * any push is delivered. Tests then check the conversation-style content and its shortcut, one
 * notification per chat with group titles and sender names, and the inline reply and mark-as-read
 * actions. They also check content intents that open the right screen, a friend-request notice
 * kept apart from the update notice, token rotation, and redaction when a chat is locked or duress
 * is active. Push data is read as a map with a type under "t" and a conversation id under "c".
 */
package uk.co.beltebex.cipher.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutManagerCompat
import dagger.hilt.EntryPoints
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.cipher.car.carDeps
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.data.dto.LeaveRequest
import uk.co.beltebex.cipher.security.CredentialRole
import uk.co.beltebex.cipher.security.LockMethod
import uk.co.beltebex.cipher.security.LockScope
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.deliverPushes
import uk.co.beltebex.cipher.testing.idle
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.notifications
import uk.co.beltebex.cipher.testing.pushService
import uk.co.beltebex.cipher.testing.server
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.signUpForPushes
import uk.co.beltebex.cipher.testing.startedActivity
import uk.co.beltebex.cipher.testing.storedTexts
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil
import uk.co.beltebex.cipher.update.UpdateInfo
import uk.co.beltebex.cipher.update.UpdateWorker

/** The server's pushes handed to CipherMessagingService as FCM would, and the notifications they post. */
@RunWith(AppTestRunner::class)
class PushNotificationTest {
    /**
     * Only the "messages" channel, so request or update notices cannot break the single() calls on
     * it.
     */
    private fun messageNotifications() = notifications().filter { it.channelId == "messages" }

    /**
     * Returns message texts in posted order. The `!!` fails the test if the notification does not
     * use MessagingStyle.
     */
    private fun texts(n: Notification) =
        MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }

    /** Alice (the app) and her friend Bob, who sends [text] in their direct chat while she is away. */
    private fun bobWrites(vararg text: String): Pair<PeerDevice, String> {
        // Registers a push token before any message is sent, so the server queues a push for each
        // one. t6 shows that without a token nothing is queued.
        signUpForPushes()
        val bob = PeerDevice().signUp("Bob")
        val chat = directChatWith(bob)
        // The messages are stored on the server now, but no push reaches the app until
        // deliverPushes.
        runBlocking { text.forEach { bob.messaging.sendText(chat, it) } }
        return bob to chat
    }

    @Test fun t1_messagePushSyncsAndPostsOneConversationNotification() {
        val (_, chat) = bobWrites("hello", "are you there?")
        // deliverPushes returns the delivered data maps; the last one names the direct chat.
        assertEquals(chat, deliverPushes().last()["c"])
        // Both messages must share one notification; single() fails if each message got its own.
        val n = messageNotifications().single()
        assertEquals(listOf("hello", "are you there?"), texts(n))
        assertEquals("Bob", MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages[0].person!!.name)
        // A conversation notification is tied to a shortcut by id, so the shortcut id must equal
        // the conversation id and a dynamic shortcut with that id must exist.
        assertEquals(chat, n.shortcutId)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).any { it.id == chat })
    }

    @Test fun t2_replyFromTheNotificationIsSentAndAppended() {
        val (bob, chat) = bobWrites("lunch?")
        deliverPushes()
        val reply = messageNotifications().single().actions.single { it.title == "Reply" }
        // The text is stored under the same key the receiver reads, and addResultsToIntent packs
        // it the way the system does when someone types into an inline reply.
        val typed = Bundle().apply { putCharSequence(MessageActionReceiver.KEY_REPLY_TEXT, "on my way") }
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(MessageActionReceiver.KEY_REPLY_TEXT).build()), fillIn, typed)
        // The fill-in intent adds the typed result to the action's PendingIntent, as a real reply
        // would.
        reply.actionIntent.send(app, 0, fillIn)
        // The notification is updated in place with the reply after Bob's message. The 30 s limit
        // leaves time for the send to finish.
        waitUntil("the reply in the notification", 30_000) { texts(messageNotifications().single()) == listOf("lunch?", "on my way") }
        // The reply reached Bob's store, so it was sent and not only shown locally.
        assertTrue("on my way" in bob.storedTexts(chat))
        // Once Bob has ended the chat a reply fails to send: it is dropped, and the app keeps running.
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions from background threads are collected instead of ending the run. The
        // previous handler is restored before the assertion.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        runBlocking { bob.api.deleteConversation(chat, LeaveRequest()) }
        reply.actionIntent.send(app, 0, fillIn)
        // About 150 × 20 ms, roughly three seconds, of running queued main-looper work, so a
        // failing send has time to throw.
        repeat(150) { idle(); Thread.sleep(20) }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Comparing against an empty list prints any caught exceptions if the test fails.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test fun t3_markAsReadSendsTheReadMarkerAndCancels() {
        bobWrites("one", "two")
        deliverPushes()
        // The app's own API client; bootstrap returns the server's unread count, 2 after two
        // messages.
        val api = carDeps(app).api()
        assertEquals(2, runBlocking { api.bootstrap() }.conversations.single().unread)
        // Mark-as-read is an invisible action, so it is found by its semantic action rather than a
        // title.
        val markRead = NotificationCompat.getInvisibleActions(messageNotifications().single())
            .single { it.semanticAction == NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ }
        markRead.actionIntent!!.send()
        // The server's unread count dropping to 0 shows the read marker was sent, and the
        // notification must then be cancelled.
        waitUntil("the chat to be read") { runBlocking { api.bootstrap() }.conversations.single().unread == 0 }
        waitUntil("the notification to go") { messageNotifications().isEmpty() }
    }

    @Test fun t4_tappingTheNotificationOpensTheChat() {
        signUpForPushes()
        val bob = PeerDevice().signUp("Bob")
        runBlocking { bob.messaging.sendText(directChatWith(bob), "see this") }
        deliverPushes()
        // No channel filter is applied, so this must be the only notification. Its content intent
        // records the started activity, and launch runs it.
        notifications().single().contentIntent.send()
        launch(startedActivity()!!)
        waitFor("see this")
    }

    @Test fun t5_friendRequestPushNotifiesAndOpensFriendsApartFromTheUpdateNotice() {
        signUpForPushes()
        val bob = PeerDevice().signUp("Bob")
        runBlocking { bob.api.sendFriendRequest(FriendRequestCreate(account_id = app.tokenStore.accountId!!)) }
        // The friend request must produce exactly one push, of type "friend_req".
        assertEquals("friend_req", deliverPushes().single()["t"])
        val request = notifications().single { it.channelId == "requests" }
        assertEquals("Someone wants to connect with you", request.extras.getString(Notification.EXTRA_TEXT))
        // Posts an update notice next to the request so the last assertion can show that accepting
        // clears only the request notification.
        EntryPoints.get(app, UpdateWorker.UpdateWorkerEntryPoint::class.java).updateNotifier()
            .notifyIfNew(UpdateInfo(60, "1.0.0", "cipher-60.apk", null))
        request.contentIntent.send()
        launch(startedActivity()!!)
        waitFor("Bob")
        click("Accept")
        waitUntil("the request notification to go") { notifications().none { it.channelId == "requests" } }
        assertTrue(notifications().any { it.channelId == "updates" })
    }

    @Test fun t6_newPushTokenIsRegisteredSoTheServerCanWakeTheApp() {
        // Plain sign-up registers no push token, so the "before" message must queue no push.
        signUp(app.sessionManager)
        val bob = PeerDevice().signUp("Bob")
        val chat = directChatWith(bob)
        val device = app.tokenStore.deviceId!!
        runBlocking { bob.messaging.sendText(chat, "before") }
        assertTrue(server.pushesFor(device).isEmpty())
        // onNewToken is called as on a token rotation, and the app must register the new token so
        // the next message queues a push.
        pushService().onNewToken("rotated-token")
        runBlocking { bob.messaging.sendText(chat, "after") }
        // Exactly one push, carrying only the "msg" type and the chat id.
        assertEquals(mapOf("t" to "msg", "c" to chat), server.pushesFor(device).single())
    }

    @Test fun oneNotificationPerChatWithGroupTitleAndSenderNames() {
        val (bob, direct) = bobWrites("hi Alice")
        val carol = PeerDevice().signUp("Carol")
        val group = runBlocking {
            // The group holds the app's account and Carol's. getOrThrow fails the test if creation
            // fails.
            bob.repository.createGroup("Hikers", listOf(app.tokenStore.accountId!!, carol.tokens.accountId!!)).getOrThrow().id
        }
        runBlocking {
            carol.messaging.sendText(group, "route is up")
            bob.messaging.sendText(group, "count me in")
        }
        deliverPushes()
        // Keyed by shortcut id, which is the conversation id. The set check below shows exactly
        // one notification per chat.
        val byChat = messageNotifications().associateBy { it.shortcutId }
        assertEquals(setOf(direct, group), byChat.keys)
        assertEquals(listOf("hi Alice"), texts(byChat.getValue(direct)))
        val style = MessagingStyle.extractMessagingStyleFromNotification(byChat.getValue(group))!!
        assertEquals("Hikers", style.conversationTitle.toString())
        // In a group, each message carries its own sender, in the order sent.
        assertEquals(listOf("Carol" to "route is up", "Bob" to "count me in"), style.messages.map { it.person!!.name.toString() to it.text.toString() })
    }

    @Test fun lockedChatIsRedactedAndDuressPostsNothing() {
        val (bob, chat) = bobWrites("the secret plan")
        val lockStore = carDeps(app).lockStore()
        // A conversation-scoped PIN and the locked flag are both set before delivery, so the
        // notification is built for a locked chat.
        lockStore.setCredential(LockScope.Conversation(chat), CredentialRole.PRIMARY, LockMethod.PIN, "2468")
        lockStore.setConversationLocked(chat, true)
        deliverPushes()
        val n = messageNotifications().single()
        assertEquals("Cipher", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Every extra is searched as a string, not only the title and text, so the plaintext
        // cannot appear anywhere in the notification.
        assertTrue(n.extras.keySet().none { "${n.extras.get(it)}".contains("secret plan") })
        // The redacted notification still opens the right chat when tapped.
        assertEquals(chat, shadowOf(n.contentIntent).savedIntent.getStringExtra("conversation_id"))

        // Clears the first notification so the emptiness check below covers only what is posted
        // while duress is active.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        lockStore.setDuressActive(true)
        runBlocking { bob.messaging.sendText(chat, "again") }
        deliverPushes()
        assertTrue(messageNotifications().isEmpty())
    }
}
