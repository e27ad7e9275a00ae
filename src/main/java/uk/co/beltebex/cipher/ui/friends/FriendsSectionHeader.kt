package uk.co.beltebex.cipher.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Header above the friends list, switching its text when the list is empty. */
internal class FriendsSectionHeader(private val state: State<FriendsUiState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The state is read during composition, so the header updates when the friends list
        // changes. An empty list shows the placeholder text.
        SectionHeader(if (state.value.friends.isEmpty()) "No friends yet" else "Friends")
    }
}
