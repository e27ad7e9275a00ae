/*
 * Builds the incoming and ongoing call notifications and posts or removes the incoming one. Both
 * builders use shared private helpers. `activityIntent` opens `MainActivity` with a call action,
 * and `broadcastIntent` sends decline or hang-up to `CallActionReceiver`. `callerName` and
 * `person` take the shown caller from a `CallUiState` that may be null. On Android 12 and later, a
 * call style supplies the buttons; older versions get plain actions instead. `showIncoming` and
 * `cancel` both use `NOTIFICATION_ID`, so a new post replaces the current one and `cancel` removes
 * it.
 */
package uk.co.beltebex.cipher.messaging.call

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.R

object CallNotifications {
    /**
     * The single id that `showIncoming` posts under and `cancel` removes, so there is at most one
     * call notification from these two methods.
     */
    const val NOTIFICATION_ID: Int = 4201

    /**
     * Request codes keep the PendingIntents apart. The full-screen and open intents share
     * `RC_FULL_SCREEN` and the same action, so they resolve to the same PendingIntent.
     */
    private const val RC_FULL_SCREEN = 1
    private const val RC_ANSWER = 2
    private const val RC_DECLINE = 3
    private const val RC_HANGUP = 4

    fun showIncoming(context: Context, call: CallUiState) {
        notify(
            context,
            NOTIFICATION_ID,
            incoming(context, call)
        )
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * One intent is both the tap target and the full-screen intent. `setSilent` keeps the
     * notification from playing its own sound.
     */
    fun incoming(context: Context, call: CallUiState?): Notification {
        val fullScreen = activityIntent(context, RC_FULL_SCREEN, MainActivity.ACTION_INCOMING_CALL)
        val answer = activityIntent(context, RC_ANSWER, MainActivity.ACTION_ANSWER_CALL)
        val decline = broadcastIntent(context, RC_DECLINE, CallActionReceiver.ACTION_DECLINE)
        // For example, `video` true gives "Incoming video call", while false or a null call gives
        // "Incoming call".
        val text = if (call?.video == true) "Incoming video call" else "Incoming call"

        val builder = NotificationCompat.Builder(context, "calls_incoming")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(callerName(call))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)

        // `CallStyle` exists only from Android 12 (S). Its `forIncomingCall` takes decline before
        // answer, while the fallback adds Decline first, then Answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person(call),
                    decline,
                    answer
                )
            )
        } else {
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Decline",
                decline
            ).addAction(
                android.R.drawable.sym_action_call,
                "Answer",
                answer
            )
        }

        return builder.build()
    }

    /**
     * Unlike `incoming`, this uses the "cipher_calls" channel, sets no priority or full-screen
     * intent, and offers only hang-up; the caller posts it.
     */
    fun ongoing(context: Context, call: CallUiState?): Notification {
        val open = activityIntent(context, RC_FULL_SCREEN, MainActivity.ACTION_INCOMING_CALL)
        val hangup = broadcastIntent(context, RC_HANGUP, CallActionReceiver.ACTION_HANGUP)

        val builder = NotificationCompat.Builder(context, "cipher_calls")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(callerName(call))
            .setContentText(if (call?.video == true) "Video call in progress" else "Call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    person(call),
                    hangup
                )
            )
        } else {
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Hang up",
                hangup
            )
        }

        return builder.build()
    }

    private fun person(call: CallUiState?): Person {
        return Person.Builder()
            .setName(callerName(call))
            .setImportant(true)
            .build()
    }

    /**
     * Both a null call and a null `peerName` fall back to "Cipher call".
     */
    private fun callerName(call: CallUiState?): String {
        return call?.peerName ?: "Cipher call"
    }

    /**
     * `NEW_TASK` allows the start from outside an activity. `CLEAR_TOP` plus `SINGLE_TOP` reuse an
     * existing `MainActivity` rather than stacking a new one. `FLAG_IMMUTABLE` sets the mutability
     * that Android 12 requires.
     */
    private fun activityIntent(context: Context, requestCode: Int, action: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(action)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun broadcastIntent(context: Context, requestCode: Int, action: String): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java)
            .setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Any exception from posting is discarded, so `showIncoming` returns normally even when the
     * notification is not shown.
     */
    private fun notify(context: Context, id: Int, notification: Notification) {
        runCatching {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }
}
