/*
 * Checks the safety-number screen of a direct chat from both ends. directChat signs the app in as
 * Alice and sends a friend request each way. It then starts the chat and passes one message, so
 * that both devices hold a session to compare. bobLabel names Bob's device the way the screen
 * does, by the first eight characters of its device id. v1 builds Bob's own SafetyNumberViewModel
 * to compare his number with Alice's, v2 toggles verification, and v3 replaces Bob's keys and
 * accepts the changed code.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.accountId
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.clickAfter
import uk.co.beltebex.cipher.testing.isOn
import uk.co.beltebex.cipher.testing.openSettings
import uk.co.beltebex.cipher.testing.protocol
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.textAfter
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

/** Safety numbers of a direct chat between Alice (the app) and Bob, after they exchanged messages. */
@RunWith(AppTestRunner::class)
class SafetyNumberTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly signed-up Bob.
     */
    private val bob = PeerDevice().signUp("Bob")

    private fun directChat(): String = runBlocking {
        signUp(app.sessionManager, name = "Alice")
        val repo = appDeps.repository()
        // A request goes each way before startDirectByAccountId, because the server refuses a
        // direct chat between strangers.
        repo.sendFriendRequestTo(bob.accountId).getOrThrow()
        bob.repository.sendFriendRequestTo(app.tokenStore.accountId!!).getOrThrow()
        val id = repo.startDirectByAccountId(bob.accountId).getOrThrow().id
        // Alice sends and Bob syncs, so that each side holds a session; without one, the screen
        // shows the "No secure session yet" text instead of a number.
        appDeps.messaging().sendText(id, "hi Bob")
        bob.messaging.sync(id)
        id
    }

    private val bobLabel get() = "Device ${bob.tokens.deviceId!!.take(8)}"

    @Test fun v1_bothSidesShowTheSameSafetyNumber() {
        val id = directChat()
        openSettings(id)
        click("Safety numbers")
        waitFor("Compare these numbers with Bob in person or on a call. If they match, mark the device verified.")
        val shown = textAfter(bobLabel)!!
        // The number is laid out over exactly three lines.
        assertEquals(3, shown.lines().size)

        // Bob's own safety-number screen model, on his device.
        val bobsView = SafetyNumberViewModel(bob.repository, bob.protocol, SavedStateHandle(mapOf("conversationId" to id)))
        // The view model loads asynchronously, so its peer list starts empty and is polled until
        // it fills.
        waitUntil("Bob's safety numbers") { bobsView.state.value.peers.isNotEmpty() }
        val row = bobsView.state.value.peers.single()
        // Bob sees Alice's device under the same eight-character label scheme.
        assertEquals("Device ${app.tokenStore.deviceId!!.take(8)}", row.deviceLabel)
        // Both sides must show the identical text, line breaks included.
        assertEquals(shown, row.safetyNumber)
    }

    @Test fun v2_markDeviceVerifiedAndUnverified() {
        val id = directChat()
        openSettings(id)
        click("Safety numbers")
        // A device starts out unverified.
        assertFalse(isOn(bobLabel))
        // Clicking the control that follows Bob's label toggles it, first on and then off.
        clickAfter(bobLabel)
        waitUntil("the device shown verified") { isOn(bobLabel) }
        clickAfter(bobLabel)
        waitUntil("the device shown unverified") { !isOn(bobLabel) }
    }

    @Test fun v3_acceptTheChangedCodeAfterThePeersIdentityChanged() {
        val id = directChat()
        openSettings(id)
        // Bob's keys are replaced only once his presence query reports the app as connected.
        waitUntil("Alice online") { runBlocking { bob.api.presence(app.tokenStore.accountId!!) }.any_online }
        // Bob's device lost its keys and set them up again: a new identity under the same device id.
        bob.context.getSharedPreferences("cipher_signal_store", 0).edit().clear().commit()
        // Clearing Bob's key store and the registered-device marker before registerDeviceKeys
        // gives the same device id a new identity.
        bob.tokens.keysRegisteredDeviceId = null
        runBlocking { bob.session.registerDeviceKeys() }
        click("Safety numbers")
        waitFor("This device's security code has changed.")
        click("Accept new code")
        waitFor("No secure session yet. Send a message first, then check again.")
        // Accepting the code leaves no session, so a new message is needed; Bob reading it shows
        // that a session with his new identity was built.
        runBlocking { appDeps.messaging().sendText(id, "are you there?") }
        waitUntil("Bob reads the new message") {
            runBlocking { bob.messaging.observeMessages(id).first() }.any { it.text == "are you there?" }
        }
    }
}
