/*
 * Drives the new-message screen end to end against the test server, going through the UI by its
 * visible labels. Each test signs the app in and usually befriends a newly signed-up peer device,
 * then launches the activity. A code reaches the lookup in one of three ways: typed into the
 * field, handed back to the activity as a scan result, or sent as a view link routed to
 * MainActivity. Each of these paths ends on the same "Start a chat with Bob?" confirmation. Where
 * the chat's kind matters, the result is checked from Bob's side through bobsChat, whose single()
 * also requires that exactly one conversation was created.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.makeFriends
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.code
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.node
import uk.co.beltebex.cipher.testing.returnScan
import uk.co.beltebex.cipher.testing.server
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

/** N1–N4: starting a direct chat by code, QR or link, and creating a group. */
@RunWith(AppTestRunner::class)
class NewChatTest {

    /** Signs the app in as Alice, friends with a new Bob. */
    private fun aliceWithFriendBob(): PeerDevice {
        // The app's own session is signed up first, because makeFriends is handed only Bob; Bob's
        // device is what the caller gets back.
        signUp(app.sessionManager)
        return makeFriends(PeerDevice().signUp("Bob"))
    }

    /** Bob's side: the one chat he is in now, as his own app loads it. */
    private fun bobsChat(bob: PeerDevice) = runBlocking { bob.repository.bootstrap().getOrThrow().conversations.single() }

    @Test fun n1_typedCodeFindsThePersonAndStartsTheChat() {
        val bob = aliceWithFriendBob()
        launch()
        click("New message")
        // The code is lowercased and split into dash-joined groups of four, so a code ABCD1234 is
        // typed as abcd-1234; the lookup must accept this form as well as the raw code.
        type("Discovery code", bob.code.lowercase().chunked(4).joinToString("-"))
        click("Find person")
        waitFor("Start a chat with Bob?")
        click("Start chat")
        waitFor("Chat settings")
        // Reading Bob's conversations shows that the chat exists on the server as a direct one,
        // not only on Alice's screen.
        assertEquals("direct", bobsChat(bob).type)
    }

    /**
     * Carol signs up but is never made a friend, so her code resolves but a chat with her is
     * refused.
     */
    @Test fun n1_unknownCodeAndSomeoneNotAFriendShowTheirMessages() {
        signUp(app.sessionManager)
        val carol = PeerDevice().signUp("Carol")
        launch()
        click("New message")
        // A well-formed code that the test expects no account to hold.
        type("Discovery code", "0000-0000-0000-0000")
        click("Find person")
        waitFor("No one matches that code")
        // Retyping replaces the field with Carol's real code, so this lookup succeeds; only
        // starting the chat fails.
        type("Discovery code", carol.code)
        click("Find person")
        click("Start chat")
        // The server refuses a chat between strangers with 403.
        waitFor("HTTP 403", substring = true)
    }

    @Test fun n1_aCodeChangedWhileItsLookupRunsGetsNoConfirmationForTheOldOne() {
        val bob = aliceWithFriendBob()
        val carolsCode = PeerDevice().signUp("Carol").code
        launch()
        click("New message")
        type("Discovery code", bob.code)
        // The server answers the lookup for Bob's code only once the field holds Carol's.
        synchronized(server.lock) {
            // The click and the retype both happen while the lock is held, so the field holds
            // Carol's code before any reply to the first lookup can arrive.
            click("Find person")
            type("Discovery code", carolsCode)
        }
        waitUntil("the lookup to end") {
            // The wait ends when the stale confirmation shows or when the button's parent no
            // longer carries Disabled semantics, meaning the lookup has finished; without the
            // second check, a passing run would only end by timing out.
            shows("Start a chat with Bob?") || node("Find person")?.parent?.config?.contains(SemanticsProperties.Disabled) == false
        }
        // The reply for Bob's code came after the field changed, so the screen must drop it.
        assertFalse(shows("Start a chat with Bob?"))
    }

    @Test fun n2_scannedQrFindsThePersonAndStartsTheChat() {
        val bob = aliceWithFriendBob()
        // get() yields the activity itself, which returnScan needs in order to deliver the
        // scanner's result.
        val activity = launch().get()
        click("New message")
        click("Scan QR")
        // The scan returns a full add link rather than a bare code, so the screen has to take the
        // code from the link's query.
        returnScan(activity, "cipher://add?code=${bob.code}")
        waitFor("Start a chat with Bob?")
        click("Start chat")
        waitFor("Chat settings")
        assertEquals("direct", bobsChat(bob).type)
    }

    @Test fun n3_addLinkOpensNewMessageWithTheCodeResolved() {
        val bob = aliceWithFriendBob()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cipher://add?code=${bob.code}")).addCategory(Intent.CATEGORY_BROWSABLE)
        val handlers = app.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name }
        // MainActivity must be among the activities that resolve a browsable add link; on failure,
        // the message lists the handlers found.
        assertTrue(handlers.toString(), MainActivity::class.java.name in handlers)
        // An explicit class name makes the launch go to MainActivity while keeping the link's
        // action, data and category.
        launch(link.setClassName(app, MainActivity::class.java.name))
        waitFor("Start a chat with Bob?")
        click("Start chat")
        waitFor("Chat settings")
    }

    @Test fun n4_newGroupWithPickedFriendsOpens() {
        val bob = aliceWithFriendBob()
        launch()
        click("New message")
        click("New group (add several people)")
        type("Group name", "Hikers")
        // Clicking Bob's name in the friend list picks him as a member.
        click("Bob")
        click("Create group")
        waitFor("Chat settings")
        val group = bobsChat(bob)
        // Comparing a pair checks the type and the name in one assertion, and the group is read
        // from Bob's side.
        assertEquals("group" to "Hikers", group.type to group.name)
    }
}
