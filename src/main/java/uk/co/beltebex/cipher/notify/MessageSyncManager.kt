package uk.co.beltebex.cipher.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import uk.co.beltebex.cipher.MainActivity
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.data.api.CipherApi
import uk.co.beltebex.cipher.data.dto.ConversationSummaryDto
import uk.co.beltebex.cipher.messaging.AttachmentIo
import uk.co.beltebex.cipher.messaging.DecryptedMessage
import uk.co.beltebex.cipher.messaging.MessagingManager
import uk.co.beltebex.cipher.security.LockStore

/**
 * Syncs all conversations in the background and posts a [NotificationCompat.MessagingStyle]
 * notification per conversation that has new inbound messages.
 *
 * If `api.bootstrap()` fails, the sync silently stops: no notification is
 * posted and no error is shown.
 */
@Singleton
class MessageSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: CipherApi,
    private val messaging: MessagingManager,
    private val attachmentIo: AttachmentIo,
    private val tokenStore: TokenStore,
    private val lockStore: LockStore,
) {
    /** conversation-id → (account-id → display name) of group members. */
    private val groupMemberNames = mutableMapOf<String, Map<String, String>>()

    suspend fun syncAll() {
        if (!tokenStore.isLoggedIn()) return
        if (lockStore.duressActive.value) return // duress accounts never notify
        val bootstrap = runCatching { api.bootstrap() }.getOrElse {
            // Stay silent — no notification, no error.
            return
        }
        for (c in bootstrap.conversations) {
            // A failed sync for one conversation counts as no messages, so the loop continues with
            // the others; a cancellation still ends the loop.
            val messages = runCatching { messaging.sync(c.id) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            // Only inbound messages notify; calls only when they were missed.
            val freshInboundOnly = messages.filter {
                // A call with no call record has a null outcome, so it is filtered out like an
                // answered call.
                !it.mine && (!it.isCall || it.call?.outcome == "missed")
            }
            if (freshInboundOnly.isEmpty()) continue

            // Per-chat lock: locked conversations only get a redacted notification.
            if (lockStore.isConversationLocked(c.id)) {
                // A locked conversation takes the same notification slot as the full notification,
                // so it replaces any earlier preview.
                notifyRedacted(c.id)
                continue
            }

            // Make sure voice attachments are cached locally so the
            // notification can carry the audio.
            val withFiles = freshInboundOnly.map { m ->
                if (m.kind == "voice") {
                    // If caching fails, the message keeps its original fields, and notify then
                    // posts it without audio.
                    runCatching { messaging.ensureLocalFile(m.messageId) }.getOrNull()
                        ?.let { path -> m.copy(localPath = path) } ?: m
                } else m
            }
            notify(c, withFiles, senderNameResolver(c))
        }
    }

    private suspend fun senderNameResolver(
        c: ConversationSummaryDto,
    ): (String) -> String = if (c.type == "group") {
        val map = groupMemberNames[c.id] ?: run {
            val loaded = runCatching {
                api.conversation(c.id).members.associate { m ->
                    m.account_id to (m.nickname ?: m.display_name ?: "Cipher user")
                }
            }.getOrDefault(emptyMap())
            // An empty map from a failed load is cached as well; a sender missing from the cache
            // shows as "Unknown" once and drops it, so the next sync loads the members again.
            groupMemberNames[c.id] = loaded
            loaded
        };
        { accountId -> map[accountId] ?: "Unknown".also { groupMemberNames.remove(c.id) } }
    } else {
        val label = c.other_display_name ?: c.name ?: "Unknown"
        { _: String -> label }
    }

    private fun notify(
        c: ConversationSummaryDto,
        incoming: List<DecryptedMessage>,
        senderName: (String) -> String,
    ) {
        // Without permission, neither the notification nor the shortcut is posted.
        if (!hasNotificationPermission()) return

        val id = c.id
        // The fallback order here is name first, while the one-to-one sender label prefers
        // other_display_name.
        val title = c.name ?: c.other_display_name ?: "New message"

        val isGroup = c.type == "group"
        var person = selfPerson()
        val style = NotificationCompat.MessagingStyle(person)
            .setGroupConversation(isGroup)
        if (isGroup) style.setConversationTitle(title)

        for (m in incoming) {
            // This reassignment is read after the loop: the last message's sender becomes the
            // shortcut's person and the notification's person. syncAll never passes an empty list,
            // so it is never left as selfPerson.
            person = Person.Builder()
                .setKey(m.senderAccountId)
                .setName(senderName(m.senderAccountId))
                .build()
            val isVoice = m.kind == "voice"
            val msg = NotificationCompat.MessagingStyle.Message(m.text, m.createdAt, person)
            // Attach the cached voice audio so Android Auto can play it.
            if (isVoice) {
                val localPath = m.localPath
                if (localPath != null) {
                    val uri = attachmentIo.contentUriForPath(localPath)
                    // Android Auto reads the audio through this content URI, so it needs explicit
                    // read access.
                    context.grantUriPermission(
                        ANDROID_AUTO_PACKAGE,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                    // When the message has no mime type, the audio is labelled audio/mp4.
                    msg.setData(m.mime ?: "audio/mp4", uri)
                }
            }
            style.addMessage(msg)
        }

        // Long-lived dynamic shortcut with the same id as the notification's
        // shortcut id; it carries the last sender as its person.
        pushConversationShortcut(id, title, person)

        val notif = NotificationCompat.Builder(context, NotificationChannels.MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setStyle(style)
            .setContentIntent(openConversationPending(id))
            .setShortcutId(id)
            .addPerson(person)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(replyAction(id))
            .addInvisibleAction(markAsReadAction(id))
            .build()

        // The slot key is the conversation id's hash, shared with appendOwnReply and
        // notifyRedacted, so each repost replaces that conversation's previous notification.
        NotificationManagerCompat.from(context).notify(id.hashCode(), notif)
    }

    /**
     * Fetches the pending contact request count from the nav-summary endpoint
     * and posts a notification on the "requests" channel when it is above zero.
     *
     * Only the count is shown. Tapping the notification opens MainActivity
     * with the open-friends action.
     */
    suspend fun notifyFriendRequests() {
        if (!tokenStore.isLoggedIn()) return
        if (lockStore.duressActive.value) return
        // A failed request or a null count ends here without a notification.
        val count = runCatching { api.navSummary().pending_friend_requests }.getOrNull() ?: return
        if (count <= 0) return
        if (!hasNotificationPermission()) return

        // For example, a count of 1 gives the singular text and 3 gives "You have 3 pending
        // contact requests".
        val body = if (count == 1) {
            "Someone wants to connect with you"
        } else {
            "You have $count pending contact requests"
        }
        val notif = NotificationCompat.Builder(context, NotificationChannels.REQUESTS)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("New contact request")
            .setContentText(body)
            .setContentIntent(openFriendsPending())
            .setCategory(Notification.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // A fixed slot means each call replaces the previous request notification, and
        // clearFriendRequestNotification can find it.
        NotificationManagerCompat.from(context).notify(FRIEND_REQUEST_NOTIFICATION_ID, notif)
    }

    /** Removes the contact request notification. */
    fun clearFriendRequestNotification() {
        NotificationManagerCompat.from(context).cancel(FRIEND_REQUEST_NOTIFICATION_ID)
    }

    /**
     * Locally append the user's own reply to the conversation's active
     * notification. No-op if no notification exists for the conversation yet.
     */
    fun appendOwnReply(conversationId: String, text: String) {
        if (!hasNotificationPermission()) return
        val mgr = context.getSystemService(NotificationManager::class.java)
        // The match is by id alone, the same hash notify uses for this conversation.
        val existing = mgr.activeNotifications.firstOrNull { it.id == conversationId.hashCode() }
            ?.notification ?: return
        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(existing) ?: return
        style.addMessage(
            NotificationCompat.MessagingStyle.Message(text, System.currentTimeMillis(), selfPerson())
        )
        val rebuilt = NotificationCompat.Builder(context, NotificationChannels.MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setStyle(style)
            .setContentIntent(openConversationPending(conversationId))
            .setShortcutId(conversationId)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(replyAction(conversationId))
            .addInvisibleAction(markAsReadAction(conversationId))
            .build()
        NotificationManagerCompat.from(context).notify(conversationId.hashCode(), rebuilt)
    }

    /**
     * Posts a redacted notification for a locked conversation. No sender name
     * and no preview text — just "Cipher" / "New message". Tapping the
     * notification still opens the conversation.
     */
    private fun notifyRedacted(conversationId: String) {
        if (!hasNotificationPermission()) return
        val notif = NotificationCompat.Builder(context, NotificationChannels.MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Cipher")
            .setContentText("New message")
            .setContentIntent(openConversationPending(conversationId))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(conversationId.hashCode(), notif)
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun selfPerson(): Person {
        // When the account id or name is missing, the fixed key "self" and the name "Me" stand in.
        val accountId = tokenStore.accountId ?: "self"
        val name = tokenStore.displayName ?: "Me"
        return Person.Builder().setKey(accountId).setName(name).build()
    }

    private fun replyAction(conversationId: String): NotificationCompat.Action {
        val remoteInput = RemoteInput.Builder(MessageActionReceiver.KEY_REPLY_TEXT)
            .setLabel("Reply")
            .build()
        val intent = Intent(context, MessageActionReceiver::class.java).apply {
            action = MessageActionReceiver.ACTION_REPLY
            putExtra(MessageActionReceiver.EXTRA_CONVERSATION_ID, conversationId)
        }
        // The "reply:" prefix keeps this request code apart from the mark-as-read one for the same
        // conversation. FLAG_UPDATE_CURRENT refreshes the extras, and FLAG_MUTABLE lets the system
        // fill in the RemoteInput text.
        val pi = PendingIntent.getBroadcast(
            context,
            ("reply:$conversationId").hashCode(),
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send, "Reply", pi,
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .addRemoteInput(remoteInput)
            .build()
    }

    private fun markAsReadAction(conversationId: String): NotificationCompat.Action {
        val intent = Intent(context, MessageActionReceiver::class.java).apply {
            action = MessageActionReceiver.ACTION_MARK_READ
            putExtra(MessageActionReceiver.EXTRA_CONVERSATION_ID, conversationId)
        }
        // The "read:" prefix keeps this PendingIntent distinct from the reply one, which targets
        // the same receiver with the same extras.
        val pi = PendingIntent.getBroadcast(
            context,
            ("read:$conversationId").hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_view, "Mark as read", pi,
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }

    private fun pushConversationShortcut(conversationId: String, title: String, peer: Person) {
        val shortcut = ShortcutInfoCompat.Builder(context, conversationId)
            .setLongLived(true)
            .setShortLabel(title)
            .setPerson(peer)
            .setIntent(openConversationIntent(conversationId))
            .build()
        // A shortcut failure is ignored so the notification is still posted.
        runCatching { ShortcutManagerCompat.pushDynamicShortcut(context, shortcut) }
    }

    private fun openConversationIntent(conversationId: String): Intent =
        Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_CONVERSATION
            putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId)
            // CLEAR_TOP reuses an existing MainActivity instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

    private fun openConversationPending(conversationId: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            conversationId.hashCode(),
            openConversationIntent(conversationId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun openFriendsPending(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_FRIENDS
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context,
            FRIEND_REQUEST_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun hasNotificationPermission(): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead"
        /** Apart from the update notices' ids (424242–424244), so neither cancels the other. */
        const val FRIEND_REQUEST_NOTIFICATION_ID = 424_245
    }
}
