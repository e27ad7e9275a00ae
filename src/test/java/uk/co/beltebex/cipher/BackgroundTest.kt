/*
 * Checks work the app does outside any single screen: the channels and the update check created at
 * start, and open intents that wait for a signed-in start. It also covers the socket connecting
 * and closing with foreground state, prekey refilling, realtime frames, and the permission
 * request. Tests run the app against one or more PeerDevice instances on the same server. online
 * reads the app account's presence through a peer's API, so socket state is observed from outside
 * the app.
 */
package uk.co.beltebex.cipher

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.cipher.car.carDeps
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.click
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.newEmail
import uk.co.beltebex.cipher.testing.registeredAccount
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.storedTexts
import uk.co.beltebex.cipher.testing.type
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil
import uk.co.beltebex.cipher.update.UpdateWorker

/** The app's own background work: start-up, realtime frames. */
@RunWith(AppTestRunner::class)
class BackgroundTest {
    private val api get() = carDeps(app).api()

    /**
     * any_online is read for the app's own account; the !! fails if no account id is stored, that
     * is, when not signed in.
     */
    private fun online(peer: PeerDevice) = runBlocking { peer.api.presence(app.tokenStore.accountId!!).any_online }

    @Test fun b1_startCreatesTheChannelsAndSchedulesTheUpdateCheck() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // The set must match exactly, so adding or dropping a channel fails this test.
        assertEquals(setOf("messages", "requests", "updates", "calls_incoming", "cipher_calls"), channels.toSet())
        // single() fails unless exactly one work item exists under WORK_NAME, which the KEEP
        // policy in UpdateWorker.schedule keeps true however often start runs.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateWorker.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test fun i2_openIntentsOpenTheirScreenOnlyAfterASignedInStart() {
        // A signed-out start shows the login screen even for an open-friends intent; the same
        // intent after signUp reaches the friends screen, found by "Scan QR".
        launch(Intent(MainActivity.ACTION_OPEN_FRIENDS))
        waitFor("Forgot password?")
        signUp(app.sessionManager)
        launch(Intent(MainActivity.ACTION_OPEN_FRIENDS))
        waitFor("Scan QR")
    }

    @Test fun b2_signInConnectsTheSocketBackgroundDisconnectsForegroundRefillsPrekeys() {
        val account = registeredAccount()
        val peer = PeerDevice().signUp("Bob")
        val screen = launch()
        waitFor("Forgot password?")
        type("Email", account.email)
        type("Password", account.password)
        click("Sign in")
        waitFor("Conversations")
        waitUntil("the socket to connect") { online(peer) }

        // Pausing then stopping the only activity leaves the process with no started activity.
        screen.pause().stop()
        // The process counts as in the background 700 ms after its last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil("the socket to close") { !online(peer) }
        // Bob's side fetches bundles until the server holds few one-time prekeys.
        runBlocking { repeat(40) { peer.api.userDevices(app.tokenStore.accountId!!) } }
        assertTrue(runBlocking { api.prekeyCount() }.ec_available < 16)
        screen.start().resume()
        waitUntil("the socket to reconnect") { online(peer) }
        // Back in the foreground the app must top the server up to exactly 50 EC prekeys.
        waitUntil("the prekeys refilled") { runBlocking { api.prekeyCount() }.ec_available == 50 }
    }

    @Test fun b3_syncFrameRefreshesTheListAndDeviceChangedReachesBobsNewDevice() {
        signUp(app.sessionManager, name = "Alice")
        val bobEmail = newEmail()
        val bob = PeerDevice().signUp("Bob", bobEmail)
        val chat = directChatWith(bob)
        launch()
        waitFor("Bob")
        waitUntil("the socket") { online(bob) }
        runBlocking { bob.messaging.sendText(chat, "ping") }
        // "1 unread" appears only after the list refreshes for Bob's message.
        waitFor("1 unread")

        val messaging = carDeps(app).messaging()
        // Sent before the tablet exists, this message goes to Bob's phone only.
        runBlocking { messaging.sendText(chat, "to Bob's phone") }
        val tablet = PeerDevice()
        // A second PeerDevice logging into Bob's account adds a new device for him.
        runBlocking { tablet.session.login(bobEmail, "correct horse battery").getOrThrow() }
        // Once the device-changed frame reaches the app over the loopback socket, its texts reach the tablet too.
        waitUntil("a text on Bob's tablet") {
            // The send is repeated on every poll because a message sent before the app learns of
            // the tablet would not include it.
            runBlocking { messaging.sendText(chat, "to both") }
            "to both" in tablet.storedTexts(chat)
        }
    }


    @Test fun b4_startAsksForNotificationMicrophoneAndCamera() {
        val activity = launch().get()
        waitUntil("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        // Exactly these three permissions must be requested together.
        assertEquals(setOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked)
    }
}
