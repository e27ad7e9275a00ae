/*
 * Sends each Uri as an attachment in turn, giving every one the same viewOnce flag and a duration
 * from effectiveDuration for its kind.
 */
package uk.co.beltebex.cipher.ui.messaging

import android.net.Uri

private class UrisSender(
    private val uris: List<Uri>,
    private val viewModel: ConversationDetailViewModel,
    private val viewOnce: Boolean,
    private val viewDurationMs: Long?,
) {
    suspend fun send() {
        runCatching {
            // Uris are sent in list order. A failure ends the loop, so earlier items stay sent,
            // later ones are skipped, and one error is stored. An empty list sends nothing and
            // just clears sending.
            for (uri in uris) {
                val attachment = viewModel.attachmentIo.fromUri(uri, null)
                viewModel.messaging.sendAttachment(
                    viewModel.conversationId,
                    attachment.copy(
                        viewOnce = viewOnce,
                        viewDurationMs = viewModel.effectiveDuration(attachment.kind, viewOnce, viewDurationMs),
                    ),
                )
            }
        }.onSuccess {
            // Clearing sending here covers the whole batch, not each item.
            viewModel._state.value = viewModel._state.value.copy(sending = false)
        }.onFailure { e ->
            viewModel._state.value = viewModel._state.value.copy(sending = false, error = e.message ?: "Send failed")
        }
    }
}
