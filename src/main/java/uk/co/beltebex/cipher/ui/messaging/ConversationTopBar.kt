package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The top-bar back arrow; the auto-mirrored icon flips in right-to-left layouts. */
@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/** The chat's name in the top bar, cut to one line. */
@Composable
internal fun ConversationTitle(title: String) {
    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Selection header title: how many messages are selected. */
@Composable
internal fun SelectionTitle(state: ConversationUiState) {
    Text("${state.selectedIds.size} selected")
}

/** Leaves selection mode, like the system back gesture. */
@Composable
internal fun SelectionClose(viewModel: ConversationDetailViewModel) {
    IconButton(onClick = viewModel::clearSelection) {
        Icon(Icons.Filled.Close, contentDescription = "Clear selection")
    }
}

/** Bulk actions on the selection: save its photos to the gallery, or delete it for everyone. */
@Composable
internal fun SelectionActions(viewModel: ConversationDetailViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The downloader keeps a save that waits on the storage permission, so the selection is left
    // in place (clearing it would drop this composable and the pending save with it).
    val saveImages = rememberImageDownloader(viewModel)
    var confirmDelete by remember { mutableStateOf(false) }
    val selected = state.messages.filter { it.messageId in state.selectedIds }
    TextButton(onClick = { saveImages(selected) }) { Text("Save") }
    TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete for everyone?") },
            text = { Text("${selected.size} selected message(s) will be removed for every member of this chat.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteSelected()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Long-press starts (or extends) the selection; while selecting, a tap toggles this message.
 * Outside selection mode a tap runs [onClick] (opening an attachment, for example).
 */
internal fun Modifier.selectableMessage(selection: MessageSelection, onClick: () -> Unit = {}): Modifier =
    combinedClickable(
        onClick = { if (selection.active) selection.onToggle() else onClick() },
        onLongClick = selection.onLongPress,
    )
