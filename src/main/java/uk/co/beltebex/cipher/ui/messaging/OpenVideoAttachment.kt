/*
 * Resolves a video attachment to a local file and hands it, as a content URI, to an external
 * player.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.content.Context

import androidx.compose.runtime.MutableState

import uk.co.beltebex.cipher.messaging.DecryptedMessage

/** Ensures a local copy of the video and opens it in an external player. */
internal suspend fun openVideoAttachment(
    context: Context,
    host: AttachmentHost,
    message: DecryptedMessage,
    loading: MutableState<Boolean>,
) {
    // Any failure becomes null, so loading is cleared and nothing opens.
    val path = runCatching { host.ensureLocalFile(message.messageId) }.getOrNull()
    loading.value = false
    if (path != null) openExternally(context, host.contentUriForPath(path), message.mime ?: "video/*")
}
