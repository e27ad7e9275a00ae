package uk.co.beltebex.cipher.car

import android.content.Context
import androidx.car.app.messaging.model.CarMessage
import androidx.car.app.messaging.model.ConversationCallback
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.CarText
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.core.app.Person
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.beltebex.cipher.auth.TokenStore
import uk.co.beltebex.cipher.messaging.DecryptedMessage
import uk.co.beltebex.cipher.security.LockMethod

fun carDeps(context: Context): CarEntryPoint =
    EntryPointAccessors.fromApplication(context.applicationContext, CarEntryPoint::class.java)

/** The same test the phone's lock gate makes: a lock is set and the app hasn't been unlocked. */
fun isLocked(deps: CarEntryPoint): Boolean =
    deps.lockStore().lockMethod.value != LockMethod.NONE && !deps.lockManager().appUnlocked.value

fun lockedTemplate(): Template =
    MessageTemplate.Builder("Cipher is locked. Unlock it on your phone to see your messages.")
        .setTitle("Cipher")
        .build()

/** The signed-in account as the car's "self" in conversations. */
fun selfPerson(tokenStore: TokenStore): Person =
    Person.Builder().setKey(tokenStore.accountId ?: "self").setName(tokenStore.displayName ?: "Me").build()

/**
 * One conversation for the car's messaging template. Mark-as-read sends the read marker for the
 * newest message; a voice reply is sent as a text message. Both run in [scope].
 */
fun buildConversationItem(
    scope: CoroutineScope,
    deps: CarEntryPoint,
    self: Person,
    conversationId: String,
    name: String,
    isGroup: Boolean,
    peerName: String,
    messages: List<DecryptedMessage>,
): ConversationItem {
    val peer = Person.Builder().setKey(conversationId).setName(peerName).build()
    val carMessages = messages.map { m ->
        CarMessage.Builder()
            .setSender(if (m.mine) self else peer)
            .setBody(CarText.create(m.text))
            .setReceivedTimeEpochMillis(m.createdAt)
            .setRead(m.mine)
            .build()
    }
    val lastSeq = messages.maxOfOrNull { it.seq }
    return ConversationItem.Builder()
        .setId(conversationId)
        .setTitle(CarText.create(name))
        .setSelf(self)
        .setGroupConversation(isGroup)
        .setMessages(carMessages)
        .setConversationCallback(object : ConversationCallback {
            override fun onMarkAsRead() {
                if (lastSeq != null) scope.launch { runCatching { deps.messaging().markRead(conversationId, lastSeq) } }
            }

            override fun onTextReply(replyText: String) {
                scope.launch { runCatching { deps.messaging().sendText(conversationId, replyText) } }
            }
        })
        .build()
}
