package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** One row in the chat list: either a lone [Single] message, or a [Gallery] of several
 *  messages grouped into one row, keyed by its first message. */
internal sealed interface ChatItem {
    val key: String

    data class Single(val message: DecryptedMessage) : ChatItem {
        override val key: String get() = message.messageId
    }

    data class Gallery(val messages: List<DecryptedMessage>) : ChatItem {
        /**
         * first() throws on an empty list, so a Gallery must hold at least one message.
         */
        override val key: String get() = messages.first().messageId
    }
}
