/*
 * Handles the Reply and Mark-read notification actions for one conversation. A reply sends the
 * typed text and, only if sending succeeds, records it through the sync manager. Mark-read reports
 * the highest stored sequence number to the server and dismisses the notification. The work runs
 * on an IO coroutine, and goAsync keeps the broadcast open until finish is called.
 */
package uk.co.beltebex.cipher.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.ReadRequest
import uk.co.beltebex.cipher.data.local.MessageDao
import uk.co.beltebex.cipher.messaging.MessagingManager

/** Handles the notification's Reply / Mark-read actions. */
@AndroidEntryPoint
class MessageActionReceiver : Hilt_MessageActionReceiver() {

    @Inject lateinit var messaging: MessagingManager
    @Inject lateinit var api: CipherApi
    @Inject lateinit var messageDao: MessageDao
    @Inject lateinit var syncManager: MessageSyncManager

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A broadcast with no conversation id or no action returns before goAsync, so no pending
        // result is left open.
        val convId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        val action = intent.action ?: return
        // The finally block below calls finish even if a step throws, so the broadcast is always
        // completed.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (action) {
                    ACTION_REPLY -> {
                        val text = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim()
                        // A blank or whitespace-only reply trims to empty and is ignored.
                        if (!text.isNullOrEmpty()) {
                            // A failed send (offline, or the chat gone) is dropped and appends nothing.
                            runCatching { messaging.sendText(convId, text) }
                                .onSuccess { syncManager.appendOwnReply(convId, text) }
                        }
                    }
                    ACTION_MARK_READ -> {
                        // When there are no stored messages, maxSeq is null and ReadRequest(0) is
                        // sent.
                        val maxSeq = messageDao.maxSeq(convId) ?: 0L
                        // A failed read call is ignored, and the notification is still cancelled.
                        runCatching { api.read(convId, ReadRequest(maxSeq)) }
                        // This cancels the notification whose id is the conversation id's hash
                        // code.
                        NotificationManagerCompat.from(context)
                            .cancel(convId.hashCode())
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * These values must match the intents that trigger this receiver.
     */
    companion object {
        const val ACTION_REPLY = "uk.co.beltebex.cipher.notify.REPLY"
        const val ACTION_MARK_READ = "uk.co.beltebex.cipher.notify.MARK_READ"
        const val KEY_REPLY_TEXT = "key_reply_text"
        const val EXTRA_CONVERSATION_ID = "conversation_id"
    }
}
