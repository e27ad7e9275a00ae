package uk.co.beltebex.cipher.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.beltebex.cipher.data.dto.PublicProfileDto

/** One friends-list item: the friend's row with its "Message" and "Remove" actions. */
class FriendItemContent(
        private val items: List<PublicProfileDto>,
        private val viewModel: FriendsViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the friend by position, so the index must lie within items when this runs.
        val friend = items[index]
        // The callback is recreated only when viewModel or friend changes. FriendRow then
        // receives the same instance across recompositions and can skip.
        val onMessage = remember(viewModel, friend) { MessageFriendAction(viewModel, friend) }
        // Remembered separately so the unfriend callback is cached independently of the
        // message callback.
        val onUnfriend = remember(viewModel, friend) { UnfriendAction(viewModel, friend) }
        FriendRow(friend, onMessage, onUnfriend)
    }
}
