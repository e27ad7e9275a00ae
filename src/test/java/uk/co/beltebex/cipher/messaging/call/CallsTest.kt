/*
 * Drives voice and video calls between the app's CallManager and a PeerDevice's, through the test
 * server's rooms, sockets and pushes. It also goes through the Android side: notifications,
 * foreground-service starts, broadcast receivers and the call screen. Helpers set up one of three
 * starts: ringing over the app's socket, ringing from an FCM push replayed into
 * CipherMessagingService, or the app calling the peer. Both managers change state asynchronously,
 * so stages are polled with waitUntil; the main looper is advanced directly only for the ring
 * timeout. Call outcomes are read from each side's stored messages.
 */
package uk.co.beltebex.cipher.messaging.call

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.VideoTrack
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.cipher.data.dto.FcmTokenRequest
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.notify.CipherMessagingService
import uk.co.beltebex.cipher.testing.AppTestRunner
import uk.co.beltebex.cipher.testing.DirectChat
import uk.co.beltebex.cipher.testing.PeerDevice
import uk.co.beltebex.cipher.testing.app
import uk.co.beltebex.cipher.testing.appCalls
import uk.co.beltebex.cipher.testing.appDeps
import uk.co.beltebex.cipher.testing.appOnline
import uk.co.beltebex.cipher.testing.directChatWith
import uk.co.beltebex.cipher.testing.directChat
import uk.co.beltebex.cipher.testing.grantCallPermissions
import uk.co.beltebex.cipher.testing.idle
import uk.co.beltebex.cipher.testing.launch
import uk.co.beltebex.cipher.testing.online
import uk.co.beltebex.cipher.testing.openChat
import uk.co.beltebex.cipher.testing.press
import uk.co.beltebex.cipher.testing.server
import uk.co.beltebex.cipher.testing.shows
import uk.co.beltebex.cipher.testing.waitFor
import uk.co.beltebex.cipher.testing.waitUntil

@RunWith(AppTestRunner::class)
class CallsTest {
    /**
     * Robolectric's shadow of the system NotificationManager, used to read what the app has
     * posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Throws a NullPointerException unless the app is signed in; chat() and directChat() take care
     * of that.
     */
    private val appAccount get() = app.tokenStore.accountId!!

    /** A befriended peer whose call manager listens, with the microphone and camera allowed. */
    private fun chat(): DirectChat = directChat().also { it.peer.calls; grantCallPermissions() }

    /**
     * A null state means no call, which makes the stage null as well.
     */
    private fun stage(calls: CallManager) = calls.state.value?.stage

    private fun ended(calls: CallManager) = calls.state.value == null

    /** The peer calls this app, whose socket is up; the invite frame rings it. */
    private fun ringOnline(chat: DirectChat, video: Boolean = false) {
        // With the app's socket up, the invite reaches it as a frame, not as a push.
        appOnline()
        chat.peer.calls.placeCall(chat.conversationId, listOf(appAccount), "Alice", video)
        waitUntil("the app to ring") { stage(appCalls) == CallStage.RINGING_IN }
    }

    /** The peer calls this app while it is in the background: the push reaches it as FCM hands it on. */
    private fun ringByPush(chat: DirectChat) {
        // Registers a token built from the device id, so the server has a push target for this
        // device.
        runBlocking { appDeps.api().updateFcmToken(FcmTokenRequest("fcm-${app.tokenStore.deviceId}")) }
        chat.peer.calls.placeCall(chat.conversationId, listOf(appAccount), "Alice", video = true)
        // Pushes are string maps; the "t" key set to "call" marks the call push.
        waitUntil("the call push") { server.pushesFor(app.tokenStore.deviceId!!).any { it["t"] == "call" } }
        val push = server.pushesFor(app.tokenStore.deviceId!!).last { it["t"] == "call" }
        // The push's entries are copied into a Bundle for a RemoteMessage and passed to a freshly
        // created messaging service, as FCM would deliver them.
        Robolectric.buildService(CipherMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { push.forEach { (k, v) -> putString(k, v) } }))
        waitUntil("the app to ring") { stage(appCalls) == CallStage.RINGING_IN }
    }

    /** This app calls the peer. */
    private fun callPeer(chat: DirectChat) {
        // callPeer runs several times in one test, so each call starts only once the previous one
        // has ended on both sides.
        waitUntil("no call on either side") { ended(appCalls) && ended(chat.peer.calls) }
        appOnline()
        appCalls.placeCall(chat.conversationId, listOf(chat.peer.tokens.accountId!!), "Bob", video = false)
        waitUntil("the peer to ring") { stage(chat.peer.calls) == CallStage.RINGING_IN }
        // As a person would, the peer answers only once this app has joined the call's room.
        waitUntil("the caller in the room") { stage(appCalls) == CallStage.ACTIVE }
    }

    /**
     * A count of 1 on each side means each sees the other; a caller alone in the room shows 0, as
     * one of the join tests checks.
     */
    private fun bothInRoom(chat: DirectChat) = waitUntil("both in the room") {
        appCalls.state.value?.participantCount == 1 && chat.peer.calls.state.value?.participantCount == 1
    }

    /**
     * The incoming-call notification, looked up by its fixed id and asserted non-null.
     */
    private fun incoming(): Notification = notifications.getNotification(CallNotifications.NOTIFICATION_ID)!!

    private fun Notification.action(extra: String): PendingIntent = extras.getParcelable(extra, PendingIntent::class.java)!!

    /** Delivers a notification's broadcast to the receiver it names, as the system does. */
    private fun broadcast(intent: PendingIntent) {
        // Robolectric keeps the intent behind a PendingIntent; the receiver class it names is
        // built through its no-argument constructor and called with the app context.
        val i = shadowOf(intent).savedIntent
        (Class.forName(i.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, i)
    }

    /** The services the app asked to start since the last look. */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test fun k1_voiceCallFromTheChatRingsThePeerAndJoinsTheRoom() {
        val chat = chat()
        openChat(chat.conversationId)
        // The call starts from the open chat's button, not from placeCall.
        press("Voice call")
        waitUntil("the peer to ring") { stage(chat.peer.calls) == CallStage.RINGING_IN }
        waitFor("Waiting for the other side…")
        assertEquals(chat.conversationId, chat.peer.calls.state.value?.conversationId)
        assertEquals("Alice", chat.peer.calls.state.value?.peerName)
    }

    @Test fun k2_callPushRingsWithAFullScreenNotificationAndTheIncomingScreen() {
        val chat = chat()
        ringByPush(chat)
        val n = incoming()
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        // A ringing foreground service was started with the FGS_RING action.
        assertTrue(startedServices().any { it.action == "uk.co.beltebex.cipher.call.FGS_RING" })
        // Opens the activity the full-screen intent names, as the system would on a locked or idle
        // screen.
        launch(shadowOf(n.fullScreenIntent).savedIntent)
        waitFor("Incoming video call")
        assertTrue(shows("Bob") && shows("Answer") && shows("Decline"))
    }

    @Test fun k3_answerFromTheNotificationPutsBothInTheRoom() {
        val chat = chat()
        ringByPush(chat)
        // The answer action is launched as an activity, while the decline action is delivered as a
        // broadcast.
        launch(shadowOf(incoming().action(Notification.EXTRA_ANSWER_INTENT)).savedIntent)
        bothInRoom(chat)
        waitFor("Connected")
        assertEquals(CallStage.ACTIVE, stage(chat.peer.calls))
    }

    @Test fun k4_declineFromTheNotificationOfAPushedRingEndsTheCallOnBothSides() {
        val chat = chat()
        ringByPush(chat)
        // The decline comes only after the caller has joined the room, so that both managers have
        // a call to end.
        waitUntil("the caller in the room") { stage(chat.peer.calls) == CallStage.ACTIVE }
        broadcast(incoming().action(Notification.EXTRA_DECLINE_INTENT))
        waitUntil("both sides to end") { ended(appCalls) && ended(chat.peer.calls) }
        waitUntil("the caller's declined record") { "declined" in outcomes(chat.peer.messaging, chat) }
    }

    @Test fun k5_hangUpFromTheOngoingNotificationEndsBothSides() {
        val chat = chat()
        ringOnline(chat)
        launch()
        press("Answer")
        bothInRoom(chat)
        // The last FGS_ONGOING start is replayed into a real service instance, and the hang-up
        // action comes from its foreground notification.
        val ongoing = startedServices().last { it.action == "uk.co.beltebex.cipher.call.FGS_ONGOING" }
        val sc = Robolectric.buildService(CallForegroundService::class.java, ongoing).create().startCommand(0, 1)
        broadcast(shadowOf(sc.get()).lastForegroundNotification.action(Notification.EXTRA_HANG_UP_INTENT))
        waitUntil("both sides to end") { ended(appCalls) && ended(chat.peer.calls) }
        // The service is destroyed by hand once the hang-up has ended the call on both sides.
        sc.destroy()
    }

    @Test fun k6_inCallControlsMuteCameraSpeakerAndShowVideo() {
        val chat = chat()
        ringOnline(chat, video = true)
        launch()
        press("Answer")
        bothInRoom(chat)
        val room = appCalls.activeRoom()!!
        // The renderer attached to a participant's single video track, or null if there is no
        // track or renderer yet.
        fun renderer(p: Participant) = (p.videoTrackPublications.singleOrNull()?.second as? VideoTrack)?.renderers?.singleOrNull()
        waitUntil("a renderer tile on each camera") {
            renderer(room.localParticipant) is TextureViewRenderer && renderer(room.remoteParticipants.values.single()) is TextureViewRenderer
        }
        // The local and remote tiles must be separate renderer objects.
        assertTrue(renderer(room.localParticipant) !== renderer(room.remoteParticipants.values.single()))
        press("Mute")
        waitFor("Unmute")
        waitUntil("the microphone off") { !room.localParticipant.isMicrophoneEnabled }
        // Each button's label flips once pressed; here "Earpiece" selects the earpiece and the
        // button then reads "Speaker".
        press("Earpiece")
        waitFor("Speaker")
        assertTrue(room.audioSwitchHandler!!.selectedAudioDevice is AudioDevice.Earpiece)
        press("Camera off")
        waitFor("Camera on")
        waitUntil("the camera off") { !room.localParticipant.isCameraEnabled }
    }

    @Test fun k7_pushedRingStopsWhenTheCallerHangsUp() {
        val chat = chat()
        ringByPush(chat)
        // The caller hangs up only once the app's socket is up after the pushed ring.
        waitUntil("the app's socket") { online(appAccount) }
        chat.peer.calls.hangup()
        waitUntil("the ringing to stop") { ended(appCalls) }
    }

    @Test fun k8_callerWritesTheCallRecordThePeerShows() {
        val chat = chat()
        callPeer(chat)
        chat.peer.calls.declineIncoming()
        // The caller writes the record, and the record has to appear at the peer before the chat
        // is opened to look for "Declined".
        waitUntil("the record at the peer") { "declined" in outcomes(chat.peer.messaging, chat) }
        openChat(chat.conversationId)
        waitFor("Declined", substring = true)
    }

    @Test fun callRecordIsAnsweredDeclinedOrMissedAsTheCallWent() {
        val chat = chat()
        fun outcomes(n: Int): List<String> {
            // The caller's records are read from the app's own store; the helper waits until
            // exactly n exist.
            waitUntil("$n records") { outcomes(appDeps.messaging(), chat).size == n }
            return outcomes(appDeps.messaging(), chat)
        }
        callPeer(chat)
        chat.peer.calls.acceptIncoming()
        bothInRoom(chat)
        // A callee who joined and then rejected still answered.
        chat.peer.calls.declineIncoming()
        outcomes(1)
        callPeer(chat)
        chat.peer.calls.declineIncoming()
        outcomes(2)
        callPeer(chat)
        // The caller hangs up before any answer, so the third record is "missed".
        appCalls.hangup()
        assertEquals(listOf("answered", "declined", "missed"), outcomes(3))
    }

    /** The outcomes of the call records [messaging] has stored for [chat]. */
    private fun outcomes(messaging: MessagingManager, chat: DirectChat) =
        runBlocking { messaging.observeMessages(chat.conversationId).first() }.mapNotNull { it.call?.outcome }

    @Test fun unansweredRingStopsAfter45Seconds() {
        val chat = chat()
        ringOnline(chat)
        // At 44 s the call is still ringing; 2 s more, 46 s in all, passes 45, so the call ends
        // and its notification is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertEquals(CallStage.RINGING_IN, stage(appCalls))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ended(appCalls))
        assertNull(notifications.getNotification(CallNotifications.NOTIFICATION_ID))
    }

    @Test fun secondCallerGetsBusyWhileTheFirstStillRings() {
        val chat = chat()
        ringOnline(chat)
        // Reading calls makes Carol's call manager listen, as chat() does for the first peer.
        val carol = PeerDevice().signUp("Carol").also { it.calls }
        val withCarol = directChatWith(carol)
        waitUntil("Carol's socket") { online(carol.tokens.accountId!!) }
        carol.calls.placeCall(withCarol, listOf(appAccount), "Alice", video = false)
        waitUntil("the second caller to get busy") { ended(carol.calls) }
        // The app stays on the first caller's chat, still ringing.
        assertEquals(chat.conversationId, appCalls.state.value?.conversationId)
        assertEquals(CallStage.RINGING_IN, stage(appCalls))
    }

    @Test fun callerHangingUpStopsTheRing() {
        val chat = chat()
        ringOnline(chat)
        chat.peer.calls.hangup()
        waitUntil("the ring to stop") { ended(appCalls) }
        assertNull(notifications.getNotification(CallNotifications.NOTIFICATION_ID))
    }

    @Test fun hangingUpWhileJoiningLeavesTheRoomToTheNextCall() {
        val chat = chat()
        ringOnline(chat)
        waitUntil("the caller in the room") { stage(chat.peer.calls) == CallStage.ACTIVE }
        // In one turn of the main thread, so the call ends while its join waits on the room token.
        appCalls.acceptIncoming()
        appCalls.hangup()
        chat.peer.calls.hangup()
        // Busy-waits, holding the server's lock for each read, until the first call's room has
        // been removed from the server.
        while (synchronized(server.lock) { chat.conversationId in server.state.rooms }) Thread.sleep(5)
        ringOnline(chat)
        waitUntil("the caller in the room") { stage(chat.peer.calls) == CallStage.ACTIVE }
        // A count of 0 means the caller is alone: the first call's abandoned join did not leave
        // the app in the new room.
        assertEquals(0, chat.peer.calls.state.value?.participantCount)
        appCalls.acceptIncoming()
        bothInRoom(chat)
    }

    @Test fun answeringTwiceJoinsTheRoomOnce() {
        val chat = chat()
        ringOnline(chat)
        waitUntil("the caller in the room") { stage(chat.peer.calls) == CallStage.ACTIVE }
        // The notification's answer and the screen's, in one turn of the main thread.
        appCalls.acceptIncoming()
        appCalls.acceptIncoming()
        bothInRoom(chat)
        // A second join would take the first one's place in the room, and the call would end.
        repeat(50) { Thread.sleep(20); idle() }
        // After about a second of idling, both sides are still ACTIVE.
        assertEquals(CallStage.ACTIVE to CallStage.ACTIVE, stage(appCalls) to stage(chat.peer.calls))
    }

    @Test fun callWithoutTheMicrophoneShowsWhyUntilClosed() {
        // Without grantCallPermissions the microphone is not allowed, so the call cannot go ahead.
        val chat = directChat()
        launch()
        appCalls.placeCall(chat.conversationId, listOf(chat.peer.tokens.accountId!!), "Bob", video = false)
        waitFor("Microphone permission is needed for calls")
        press("Close")
        waitUntil("the call screen to close") { ended(appCalls) && !shows("Microphone permission is needed for calls") }
        // Because the call stopped at the permission check, the server sent the peer no call push.
        assertFalse(server.pushesFor(chat.peer.tokens.deviceId!!).any { it["t"] == "call" })
    }
}
