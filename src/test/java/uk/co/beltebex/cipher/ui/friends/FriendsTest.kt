/*
 * Covers the Friends screen: it lists friends and requests, sends requests found by scanned QR or
 * typed discovery code, and accepts, declines, cancels and removes. In each test the app's account
 * signs up first. Other accounts are PeerDevice instances with their own Hilt components on the
 * same server. Their APIs create requests aimed at the app and check the server-side result from
 * the other end. The screen is opened by clicking its top-bar label, which must match exactly and
 * so carries the pending count while incoming requests wait.
 */
package uk.co.beltebex.cipher.ui.friends

import android.Manifest
import android.app.NotificationManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.makeFriends
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.code
import uk.co.beltebex.cipher.testing.isEnabled
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.myCode
import uk.co.beltebex.cipher.testing.returnScan
import uk.co.beltebex.cipher.testing.server
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitGone
import uk.co.beltebex.cipher.testing.waitUntil

/** F1–F8: the Friends screen, opened from the chat list's top bar. */
@RunWith(AppTestRunner::class)
class FriendsTest {

    /**
     * Null until the app signs up, so it is read only after signUp.
     */
    private val me get() = app.tokenStore.accountId

    /** A new account that has asked the app's account to be friends. */
    private fun asking(name: String) = PeerDevice().signUp(name).also {
        // Asks by the app account's discovery code, as someone who typed that code would.
        runBlocking { it.api.sendFriendRequest(FriendRequestCreate(code = myCode())) }
    }

    private fun openFriends(label: String = "Friends") = launch().get().also { click(label) }

    /**
     * One friend, one incoming and one outgoing request: the label reads 1 pending because only
     * Carol's incoming request is counted.
     */
    @Test fun f1_friendsIncomingAndSentRequestsShowAndAreMaskedUnderDuress() {
        signUp(app.sessionManager)
        makeFriends(PeerDevice().signUp("Bob"))
        asking("Carol")
        val dave = PeerDevice().signUp("Dave")
        runBlocking { appDeps.api().sendFriendRequest(FriendRequestCreate(code = dave.code)) }
        openFriends("Friends (1 pending requests)")
        waitUntil("friends and both request lists") {
            listOf("Friends (1)", "Bob", "Incoming requests", "Carol", "Sent requests", "Dave", "Pending").all { shows(it) }
        }
        // A duress unlock makes the list read as empty: zero friends and none of the three names.
        appDeps.lockManager().unlockAppDuress()
        waitFor("Friends (0)")
        assertFalse(shows("Bob") || shows("Carol") || shows("Dave"))
    }

    @Test fun f2_scannedQrPreviewsAndSendsARequest() {
        signUp(app.sessionManager)
        val bob = PeerDevice().signUp("Bob")
        val activity = openFriends()
        click("Scan QR")
        returnScan(activity, "cipher://add?code=${bob.code}")
        click("Send friend request to Bob")
        waitFor("Request sent to Bob")
        waitFor("Sent requests")
        // Bob's side has exactly one incoming request, and it comes from the app's account.
        assertEquals(me, runBlocking { bob.api.incomingRequests() }.single().account.account_id)
    }

    @Test fun f3_typedCodePreviewsAndSendsARequest() {
        signUp(app.sessionManager)
        val bob = PeerDevice().signUp("Bob")
        openFriends()
        type("Discovery code", bob.code)
        click("Look up")
        click("Send friend request to Bob")
        waitFor("Request sent to Bob")
        assertEquals(me, runBlocking { bob.api.incomingRequests() }.single().account.account_id)
    }

    @Test fun f3_aCodeChangedWhileItsLookupRunsOffersNoRequestToTheOldOne() {
        signUp(app.sessionManager)
        val bob = PeerDevice().signUp("Bob")
        val carolsCode = PeerDevice().signUp("Carol").code
        openFriends()
        type("Discovery code", bob.code)
        // The server answers the lookup for Bob's code only once the field holds Carol's.
        synchronized(server.lock) {
            click("Look up")
            type("Discovery code", carolsCode)
        }
        // The lookup has ended either when Bob's offer appears or when Look up can be pressed
        // again.
        waitUntil("the lookup to end") { shows("Send friend request to Bob") || isEnabled("Look up") }
        assertFalse(shows("Send friend request to Bob"))
    }

    @Test fun f3_unknownOwnAndFriendsCodesShowTheirMessages() {
        signUp(app.sessionManager, name = "Alice")
        val bob = makeFriends(PeerDevice().signUp("Bob"))
        openFriends()
        // A code that no account has.
        type("Discovery code", "0000-0000-0000-0000")
        click("Look up")
        waitFor("No one matches that code")
        // The app's own code still previews; the refusal appears only once the request is sent.
        type("Discovery code", myCode())
        click("Look up")
        click("Send friend request to Alice")
        waitFor("You can't add yourself")
        type("Discovery code", bob.code)
        click("Look up")
        click("Send friend request to Bob")
        // Bob is already a friend, so sending is refused with this message.
        waitFor("You're already friends or a request is pending")
    }

    @Test fun f4_acceptARequestAndClearItsNotification() {
        signUp(app.sessionManager)
        val carol = asking("Carol")
        // Without this permission the request notification couldn't be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = openFriends("Friends (1 pending requests)")
        // Posts the friend-request notification through the activity's sync manager instead of
        // waiting for a push.
        runBlocking { activity.messageSyncManager.notifyFriendRequests() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun requestNotices() = notifications.allNotifications.count { it.channelId == "requests" }
        assertEquals(1, requestNotices())
        click("Accept")
        waitFor("Friends (1)")
        // Accepting removes the notification, and Carol's side lists the app's account as her one
        // friend.
        assertEquals(0, requestNotices())
        assertEquals(listOf(me), runBlocking { carol.api.friends() }.map { it.account_id })
    }

    @Test fun f5_declineARequest() {
        signUp(app.sessionManager)
        val carol = asking("Carol")
        openFriends("Friends (1 pending requests)")
        click("Decline")
        waitGone("Carol")
        // Declining leaves Carol with no outgoing requests on the server.
        assertTrue(runBlocking { carol.api.outgoingRequests() }.isEmpty())
    }

    @Test fun f6_cancelASentRequest() {
        signUp(app.sessionManager)
        val dave = PeerDevice().signUp("Dave")
        runBlocking { appDeps.api().sendFriendRequest(FriendRequestCreate(code = dave.code)) }
        openFriends()
        click("Cancel")
        waitGone("Dave")
        // Cancelling removes the request from Dave's incoming list too.
        assertTrue(runBlocking { dave.api.incomingRequests() }.isEmpty())
    }

    @Test fun f7_removeAFriend() {
        signUp(app.sessionManager)
        val bob = makeFriends(PeerDevice().signUp("Bob"))
        openFriends()
        click("Remove")
        waitFor("Friends (0)")
        // Removal works both ways: Bob's friends list is empty on the server.
        assertTrue(runBlocking { bob.api.friends() }.isEmpty())
    }

    @Test fun f8_messageAFriendOpensTheDirectChat() {
        signUp(app.sessionManager)
        val bob = makeFriends(PeerDevice().signUp("Bob"))
        openFriends()
        click("Message")
        waitFor("Chat settings")
        // Message creates a direct conversation, which is the only one Bob's bootstrap returns.
        assertEquals("direct", runBlocking { bob.api.bootstrap() }.conversations.single().type)
    }

    /**
     * A request to someone whose request is already waiting makes the two friends at once, and the
     * incoming section goes away instead of showing a second request.
     */
    @Test fun requestToSomeoneWhoAskedFirstMakesYouFriends() {
        signUp(app.sessionManager)
        val carol = asking("Carol")
        openFriends("Friends (1 pending requests)")
        type("Discovery code", carol.code)
        click("Look up")
        click("Send friend request to Carol")
        waitFor("You're now friends with Carol")
        waitFor("Friends (1)")
        assertFalse(shows("Incoming requests"))
    }
}
