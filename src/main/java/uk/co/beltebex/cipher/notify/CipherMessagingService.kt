package uk.co.beltebex.cipher.notify

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import uk.co.beltebex.cipher.auth.SessionManager
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.messaging.call.CallManager

/**
 * Data-only FCM. The payload's "t" field selects what to do on wake;
 * anything other than a friend request or a call triggers a full sync.
 */
@AndroidEntryPoint
class CipherMessagingService : Hilt_CipherMessagingService() {

    @Inject lateinit var syncManager: MessageSyncManager
    @Inject lateinit var tokenStore: TokenStore
    @Inject lateinit var sessionManager: SessionManager
    @Inject lateinit var callManager: CallManager

    override fun onMessageReceived(message: RemoteMessage) {
        // {t:"friend_req"} = someone sent you a request.
        // {t:"call"} carries the caller's device ("fd") and that device's invite ciphertext ("c").
        when (message.data["t"]) {
            "friend_req" -> {
                // runBlocking holds the FCM callback thread until the call ends, and a failure is
                // only logged, so the service never throws here.
                runCatching { runBlocking { syncManager.notifyFriendRequests() } }
                    .onFailure { Log.w(TAG, "friend-request wake failed: ${it.message}") }
                // Returning skips the full sync below, so a friend-request wake never runs
                // syncAll.
                return
            }
            "call" -> {
                val callerDevice = message.data["fd"]; val inviteCipher = message.data["c"]
                // A call payload missing either value is dropped with nothing logged and no sync.
                if (callerDevice != null && inviteCipher != null) callManager.onIncomingInvite(callerDevice, inviteCipher)
                return
            }
        }
        // Best effort: failures are only logged.
        runCatching { runBlocking { syncManager.syncAll() } }
            .onFailure { Log.w(TAG, "sync on wake failed: ${it.message}") }
    }

    override fun onNewToken(token: String) {
        // FCM rotated our device token — re-register the device keys while logged in.
        if (tokenStore.isLoggedIn()) {
            // Nothing is registered while logged out.
            runCatching { runBlocking { sessionManager.registerDeviceKeys(token) } }
                .onFailure { Log.w(TAG, "fcm token registration failed: ${it.message}") }
        }
    }

    private companion object { const val TAG = "CipherFCM" }
}
