package uk.co.beltebex.cipher.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The app's notification channels. Channels are immutable once created, so changing one here needs
 * a new id (and the old one deleted), not an in-place edit.
 */
object NotificationChannels {

    /** Message arrivals. */
    const val MESSAGES = "messages"

    /** Someone wants to connect. */
    const val REQUESTS = "requests"

    /** App updates. */
    const val UPDATES = "updates"

    /** A call ringing. */
    const val CALLS_INCOMING = "calls_incoming"

    /** A call in progress. */
    const val CALLS_ONGOING = "cipher_calls"

    /**
     * Creating a channel whose id already exists leaves its sound, vibration and importance as
     * they are. So calling this on every start is harmless, but edits to those settings here never
     * reach installed channels.
     */
    fun ensure(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val messages =
            NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "New encrypted messages" }

        val requests =
            NotificationChannel(REQUESTS, "Contact requests", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Someone wants to connect with you" }

        val updates =
            NotificationChannel(UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "A new version of Cipher is available" }

        // The incoming-call channel itself plays no sound, doesn't vibrate and shows no badge.
        val incoming =
            NotificationChannel(
                    CALLS_INCOMING,
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH
                )
                .apply {
                    // With sound and vibration off, the high importance still lets the
                    // notification appear as a heads-up without the channel itself alerting.
                    description = "Ringing voice and video calls"
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                }

        val ongoing =
            NotificationChannel(CALLS_ONGOING, "Calls", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "A call in progress" }

        manager.createNotificationChannel(messages)
        manager.createNotificationChannel(requests)
        manager.createNotificationChannel(updates)
        manager.createNotificationChannel(incoming)
        manager.createNotificationChannel(ongoing)
    }
}
