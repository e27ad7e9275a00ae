/*
 * Renders one conversation list entry, a single message or a gallery, as a bubble sharing one
 * selection state built from the view model and screen state.
 */
package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ConversationItemContent(
    items: List<ChatItem>,
    index: Int,
    viewModel: ConversationDetailViewModel,
    screenState: ConversationUiState,
) {
    val item = items[index]
    // A gallery contributes all its message ids, so toggling or long-pressing selects or deselects
    // the whole group together.
    val itemIds = when (item) {
        is ChatItem.Single -> listOf(item.message.messageId)
        is ChatItem.Gallery -> item.messages.map { it.messageId }
    }
    // The entry shows as selected only if every id is selected; a gallery with two of three ids
    // picked shows as unselected.
    val selection = MessageSelection(
        active = screenState.selectionMode,
        selected = itemIds.all { screenState.selectedIds.contains(it) },
        onToggle = remember(viewModel, itemIds) { { viewModel.toggleSelection(itemIds) } },
        onLongPress = remember(viewModel, itemIds) { { viewModel.selectMessages(itemIds) } },
    )
    when (item) {
        is ChatItem.Single -> MessageBubble(
            message = item.message,
            model = viewModel,
            selection = selection,
        )
        is ChatItem.Gallery -> GalleryBubble(
            messages = item.messages,
            viewModel = viewModel,
            selection = selection,
        )
    }
}
