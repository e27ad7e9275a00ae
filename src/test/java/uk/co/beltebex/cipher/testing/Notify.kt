package uk.co.beltebex.cipher.testing

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.cipher.data.dto.FriendRequestCreate
import uk.co.beltebex.cipher.notify.CipherMessagingService

/** The push service as FCM starts it in the app's process. */
fun pushService(): CipherMessagingService =
    Robolectric.buildService(CipherMessagingService::class.java).create().get()

/** Signs the app in (the process starts in the background), allows its notifications and hands it a push token. */
fun signUpForPushes(name: String = "Alice") {
    signUp(app.sessionManager, name = name)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    pushService().onNewToken("fcm-${newEmail()}")
}

private val handed = mutableMapOf<String, Int>()

/** Hands the service each data message the server pushed to this device since the last call. */
fun deliverPushes(): List<Map<String, String>> {
    val device = app.tokenStore.deviceId!!
    val all = server.pushesFor(device)
    val fresh = all.drop(handed[device] ?: 0).also { handed[device] = all.size }
    val service = pushService()
    fresh.forEach { service.onMessageReceived(RemoteMessage.Builder("cipher@fcm.googleapis.com").setData(it).build()) }
    return fresh
}

/** The peer asks the signed-in app by account id and the app accepts: the two are friends. */
fun makeFriends(peer: PeerDevice): PeerDevice = runBlocking {
    val api = appDeps.api()
    peer.api.sendFriendRequest(FriendRequestCreate(account_id = app.tokenStore.accountId!!))
    api.acceptFriendRequest(api.incomingRequests().single().request_id)
    // Accepted at once, so the request's push is never handed on.
    app.tokenStore.deviceId?.let { handed[it] = server.pushesFor(it).size }
    peer
}

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * The next activity the app started that [matches] (null when none); by default any past the
 * start's permission requests.
 */
fun startedActivity(matches: (Intent) -> Boolean = { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }): Intent? =
    generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(matches)

/** The texts of [chat] as this device has stored them after a sync (its socket may sync first). */
fun PeerDevice.storedTexts(chat: String): List<String> = runBlocking {
    messaging.sync(chat)
    messaging.observeMessages(chat).first().map { it.text }
}
