/*
 * Sends one attachment built from a Uri to the view model's conversation, then clears sending and,
 * on failure, stores the error message.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri

private class UriSender(
    private val viewModel: ConversationDetailViewModel,
    private val uri: Uri,
    private val forcedKind: String?,
) {
    suspend fun send() {
        runCatching {
            // The attachment goes out exactly as fromUri builds it, with no viewOnce or duration
            // override.
            viewModel.messaging.sendAttachment(
                viewModel.conversationId,
                viewModel.attachmentIo.fromUri(uri, forcedKind),
            )
        }.onSuccess {
            // sending is cleared either way. A failure without a message shows "Send failed".
            viewModel._state.value = viewModel._state.value.copy(sending = false)
        }.onFailure { e ->
            viewModel._state.value = viewModel._state.value.copy(sending = false, error = e.message ?: "Send failed")
        }
    }
}
