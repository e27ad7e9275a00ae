/*
 * Drives the app through its UI to check chat locks on a direct chat with Bob, which is optionally
 * locked with a PIN straight in the lock store and then opened the way its notification opens it.
 * chatWithBob has to run first in each test, since it assigns the lateinit bob and chat that
 * scope, openChat and lockSettings read. Results are checked both on screen and against the lock
 * store, the lock manager or Bob's view of the server.
 */
package uk.co.beltebex.cipher.security

import android.content.Intent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.security.CredentialRole.DURESS
import uk.co.beltebex.cipher.security.CredentialRole.PRIMARY
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.clickAfter
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.enterPin
import uk.co.beltebex.cipher.testing.flipSwitchBeside
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.localMessages
import uk.co.beltebex.cipher.testing.openSettings
import uk.co.beltebex.cipher.testing.scrollTo
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.waitUntil

/** Locked chats: unlocking them (D11, D12) and their lock settings in chat settings (G20-G23). */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatLockTest {

    /**
     * A getter, so each use calls appDeps.lockStore() again rather than keeping one value from
     * construction.
     */
    private val store get() = appDeps.lockStore()
    private lateinit var bob: PeerDevice
    private lateinit var chat: String
    private val scope get() = LockScope.Conversation(chat)

    /** Alice (the app) has said "see you at 8" to Bob; with [pin], the chat is locked with it. */
    private fun chatWithBob(pin: String? = null) {
        signUp(app.sessionManager)
        bob = PeerDevice().signUp("Bob", online = false)
        chat = directChatWith(bob)
        // Sent and awaited before any lock is set, so every test has this text to look for or to
        // miss.
        runBlocking { appDeps.messaging().sendText(chat, "see you at 8") }
        if (pin == null) return
        store.setCredential(scope, PRIMARY, LockMethod.PIN, pin)
        // The credential goes in before the flag, because a chat marked locked with nothing to
        // unlock it is not enforced (see LockStoreTest).
        store.setConversationLocked(chat, true)
    }

    /** Opens the chat as its notification does. */
    private fun openChat() = launch(
        Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CONVERSATION)
            .putExtra(MainActivity.EXTRA_CONVERSATION_ID, chat),
    )

    /** Settings of the chat, already unlocked, scrolled to its lock section. */
    private fun lockSettings() {
        // Unlocked in the lock manager first, so settings open without the lock screen in between.
        appDeps.lockManager().unlockConversation(chat)
        openSettings(chat)
        scrollTo("Require unlock to open")
    }

    /** Back to the list and into the chat again. */
    private fun reopenChat() {
        click("Back")
        click("Back")
        waitGone("Chat settings")
        click("Bob")
    }

    @Test fun d11_unlockALockedChat() {
        chatWithBob(pin = "4321")
        openChat()
        waitFor("Locked chat")
        assertFalse(shows("see you at 8"))
        enterPin("1111")
        // One miss gives an error, not a lockout; the store locks a gate out only on the fifth
        // miss in a row.
        waitFor("Incorrect", substring = true)
        enterPin("4321")
        waitFor("see you at 8")
        assertTrue(chat in appDeps.lockManager().unlockedConversations.value)
    }

    @Test fun d12_duressUnlockOfAChatWipesIt() {
        chatWithBob(pin = "4321")
        // Duress can be added only because chatWithBob already set a primary PIN; without one the
        // store returns NEEDS_PRIMARY.
        store.setCredential(scope, DURESS, LockMethod.PIN, "0000", WipeDepth.LOCAL_AND_SERVER)
        openChat()
        waitFor("Locked chat")
        enterPin("0000")
        waitGone("Locked chat")
        // Polled until both the app's local copy and Bob's view of the chat on the server are
        // empty.
        waitUntil("the chat wiped here and on the server") {
            runBlocking { appDeps.messaging().observeMessages(chat).first().isEmpty() && bob.api.messages(chat).messages.isEmpty() }
        }
        assertFalse(shows("see you at 8"))
    }

    @Test fun g20_lockAChatWithItsOwnPinOrTheMessageLock() {
        chatWithBob()
        lockSettings()
        assertTrue(flipSwitchBeside("Require unlock to open"))
        clickAfter("Chat lock", "PIN")
        enterPin("4321")
        enterPin("4321")
        waitFor("Unlocks with this chat's own PIN — separate from your message lock.")
        assertTrue(store.isConversationLocked(chat))
        // Checked in the store too, so the PIN typed in the UI is the one saved for this chat's
        // scope.
        assertEquals(VerifyResult.PrimarySuccess, store.verify(scope, "4321"))
        // Without its own lock the chat falls back to the message lock.
        store.setCredential(LockScope.Internal, PRIMARY, LockMethod.PIN, "8642")
        click("Use message lock instead")
        waitFor("Unlocks with your message lock (PIN)", substring = true)
        // The chat's scope now verifies with the message lock's PIN.
        assertEquals(VerifyResult.PrimarySuccess, store.verify(scope, "8642"))
    }

    @Test fun g21_relockTimingForTheChat() {
        chatWithBob(pin = "4321")
        lockSettings()
        click("Only when the app locks")
        // SESSION keeps the chat open after its first unlock, so reopening shows the message with
        // no lock screen.
        assertEquals(ChatRelockDelay.SESSION, store.chatRelockDelay(chat))
        reopenChat()
        waitFor("see you at 8")
        click("Chat settings")
        scrollTo("Every time")
        click("Every time")
        assertEquals(ChatRelockDelay.IMMEDIATE, store.chatRelockDelay(chat))
        reopenChat()
        // IMMEDIATE asks again on every open, so reopening stops at the lock screen.
        waitFor("Locked chat")
    }

    @Test fun g22_setAndRemoveTheChatDuressUnlock() {
        chatWithBob(pin = "4321")
        lockSettings()
        scrollTo("Set duress unlock")
        click("Set duress unlock")
        click("Hide (recoverable)")
        click("Next")
        enterPin("0000")
        enterPin("0000")
        waitFor("Duress set · wipe: Hide (recoverable)")
        // The duress result carries the chat's scope and the chosen depth, Hide (recoverable)
        // being SOFT_RECOVERABLE.
        assertEquals(VerifyResult.DuressSuccess(scope, WipeDepth.SOFT_RECOVERABLE), store.verify(scope, "0000"))
        click("Remove duress unlock")
        waitFor("Set duress unlock")
        assertFalse(store.hasCredential(scope, DURESS))
    }

    @Test fun g23_restoreTheChatsHiddenHistory() {
        chatWithBob(pin = "4321")
        // Hides the chat's messages through a separate database handle, so there is history for
        // Restore history to bring back.
        localMessages { it.hideConversation(chat) }
        lockSettings()
        scrollTo("Restore history")
        click("Restore history")
        waitGone("Restore history")
        click("Back")
        // Whether the chat asks again depends on its relock timing (g21); the history is back either way.
        waitUntil("the chat or its lock") { shows("see you at 8") || shows("Locked chat") }
        if (shows("Locked chat")) enterPin("4321")
        waitFor("see you at 8")
    }
}
