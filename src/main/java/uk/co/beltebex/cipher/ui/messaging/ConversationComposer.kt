package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.runtime.Composable

/** The conversation's composer, bound to [viewModel]; picked or captured media go to [onStage]. */
@Composable
internal fun ConversationComposer(
    viewModel: ConversationDetailViewModel,
    state: ConversationUiState,
    onStage: (PendingSend) -> Unit,
) {
  // The composer appears only outside selection mode; while selecting, this renders nothing.
  // Attachments chosen in the composer are handed to onStage for the preview sheet.
  if (!state.selectionMode) {
    MessageComposer(state, viewModel::onInput, viewModel::send, viewModel::sendUri, { pendingSend ->
        onStage(pendingSend)
    }, viewModel::newCaptureFile, viewModel::contentUriFor, viewModel::startRecording, viewModel::stopAndSendRecording, viewModel::cancelRecording)
  }
}
