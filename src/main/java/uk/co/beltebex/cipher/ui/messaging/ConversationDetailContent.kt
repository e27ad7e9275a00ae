package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
private fun ConversationDetailContent(
    viewModel: ConversationDetailViewModel,
    state: State<ConversationUiState>,
    pending: MutableState<PendingSend>,
) {
  // The composer appears only outside selection mode; while selecting, this renders nothing.
  // Attachments chosen in the composer are stored in pending.
  if (!state.value.selectionMode) {
    val uiState = state.value
    MessageComposer(uiState, viewModel::onDraftChanged, viewModel::sendDraft, viewModel::sendUri, { pendingSend ->
        pending.value = pendingSend
    }, viewModel::newCaptureFile, viewModel::contentUriFor, viewModel::startRecording, viewModel::stopAndSendRecording, viewModel::cancelRecording)
  }
}
