package uk.co.beltebex.cipher

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.beltebex.cipher.car.carDeps
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.befriendApp
import uk.co.beltebex.cipher.testing.chatWithApp
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.newEmail
import uk.co.beltebex.cipher.testing.processInBackground
import uk.co.beltebex.cipher.testing.signUp
import uk.co.beltebex.cipher.testing.storedTexts
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil
import uk.co.beltebex.cipher.update.UpdateWorker

/** The app's own background work: start-up, realtime frames. */
@RunWith(AppTestRunner::class)
class BackgroundTest {
    private val api get() = carDeps(app).api()

    private fun online(peer: PeerDevice) = runBlocking { peer.api.presence(app.tokenStore.accountId!!).any_online }

    @Test fun b1_startCreatesTheChannelsAndSchedulesTheUpdateCheck() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("messages", "requests", "updates", "calls_incoming", "cipher_calls"), channels.toSet())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateWorker.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test fun b3_syncFrameRefreshesTheListAndDeviceChangedReachesBobsNewDevice() {
        processInBackground()
        signUp(app.sessionManager, name = "Alice")
        val bobEmail = newEmail()
        val bob = PeerDevice().signUp("Bob", bobEmail)
        befriendApp(bob)
        val chat = chatWithApp(bob)
        launch()
        waitFor("Bob")
        waitUntil("the socket") { online(bob) }
        runBlocking { bob.messaging.sendText(chat, "ping") }
        waitFor("1 unread")

        val messaging = carDeps(app).messaging()
        runBlocking { messaging.sendText(chat, "to Bob's phone") }
        val tablet = PeerDevice()
        runBlocking { tablet.session.login(bobEmail, "correct horse battery").getOrThrow() }
        // The device-changed frame reaches the app over the loopback socket.
        Thread.sleep(1000)
        runBlocking { messaging.sendText(chat, "to both") }
        assertTrue("to both" in tablet.storedTexts(chat))
    }

}
