package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** A conversation's attachments, grouped by kind. */
data class ChatMediaState(
    val media: List<DecryptedMessage> = emptyList(),
    val files: List<DecryptedMessage> = emptyList(),
    val voice: List<DecryptedMessage> = emptyList(),
)
