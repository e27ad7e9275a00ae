/*
 * Tells the view model that a view-once attachment, shown from the given path, is consumed.
 */
package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.messaging.DecryptedMessage

internal suspend fun consumeViewOnceAttachment(
    model: ConversationDetailViewModel,
    message: DecryptedMessage,
    path: String,
) {
    model.markViewOnceConsumed(message.messageId, path)
}
