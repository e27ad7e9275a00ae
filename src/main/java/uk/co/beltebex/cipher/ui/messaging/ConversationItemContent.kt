package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ConversationItemContent(
    items: List<ChatItem>,
    index: Int,
    viewModel: ConversationDetailViewModel,
    screenState: ConversationDetailUiState,
) {
    val item = items[index]
    // A gallery is selected and deselected as one unit, covering all of its message ids.
    val itemIds = when (item) {
        is ChatItem.Single -> listOf(item.message.messageId)
        is ChatItem.Gallery -> item.messages.map { it.messageId }
    }
    // Selected only when every id is selected. Callbacks are remembered per id list, so
    // recomposition keeps the same lambdas.
    val selection = MessageSelection(
        isSelectionMode = screenState.selectionMode,
        isSelected = itemIds.all { screenState.selectedIds.contains(it) },
        onSelect = remember(viewModel, itemIds) { { viewModel.selectMessages(itemIds) } },
        onDeselect = remember(viewModel, itemIds) { { viewModel.deselectMessages(itemIds) } },
    )
    when (item) {
        is ChatItem.Single -> MessageBubble(
            message = item.message,
            viewModel = viewModel,
            selection = selection,
        )
        is ChatItem.Gallery -> GalleryBubble(
            messages = item.messages,
            viewModel = viewModel,
            selection = selection,
        )
    }
}
