/*
 * Resolves a view-once attachment to a path for the viewer, clearing loading either way.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.runtime.MutableState

import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** Materialises a view-once attachment for display without recording consumption. */
internal suspend fun loadViewOnceAttachment(
    message: DecryptedMessage,
    model: ConversationDetailViewModel,
    loading: MutableState<Boolean>,
    viewerPath: MutableState<String?>,
) {
    val path = runCatching {
        // Own messages use the stored path or fetch a local copy; received ones go through
        // openViewOnce.
        if (message.mine) message.localPath ?: model.ensureLocalFile(message.messageId)
        else model.openViewOnce(message.messageId)
    }.getOrNull()
    loading.value = false
    if (path != null) viewerPath.value = path
}
