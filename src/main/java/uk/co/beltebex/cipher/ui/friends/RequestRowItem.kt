package uk.co.beltebex.cipher.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.beltebex.cipher.data.dto.FriendRequestDto

/** One incoming-request item: the request row with its accept and reject buttons. */
class RequestRowItem(
        private val items: List<FriendRequestDto>,
        private val viewModel: FriendsViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the request by position, so the index must lie within items when this runs.
        val item = items[index]
        RequestRow(item, null) { RequestRowActions(viewModel, item)() }
    }
}
