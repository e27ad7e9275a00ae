package uk.co.beltebex.cipher.ui.messaging

import java.io.File
import kotlin.coroutines.cancellation.CancellationException

private class CapturedFileSender(
    private val viewModel: ConversationDetailViewModel,
    private val file: File,
    private val kind: String,
    private val mime: String,
    private val viewOnce: Boolean,
    private val viewDurationMs: Long?,
) {
    suspend fun send() {
        // runCatching also catches exceptions from fromFile, so a read failure ends up in
        // state.error. The finally block has already deleted the file by the time onFailure runs.
        runCatching {
            try {
                val attachment = viewModel.attachmentIo.fromFile(file, kind, mime)
                // The viewOnce and duration values passed in here override whatever fromFile put
                // on the attachment.
                viewModel.messaging.sendAttachment(
                    viewModel.conversationId,
                    attachment.copy(
                        viewOnce = viewOnce,
                        viewDurationMs = viewModel.effectiveDuration(attachment.kind, viewOnce, viewDurationMs),
                    ),
                )
            } finally {
                // The captured file is temporary; remove it whether or not sending succeeded.
                file.delete()
            }
        }.onSuccess {
            // sending is cleared on both paths.
            viewModel._state.value = viewModel._state.value.copy(sending = false)
        }.onFailure { e ->
            // A cancelled send is no send error: the cancellation goes on to the caller.
            if (e is CancellationException) throw e
            viewModel._state.value = viewModel._state.value.copy(sending = false, error = e.message ?: "Send failed")
        }
    }
}
