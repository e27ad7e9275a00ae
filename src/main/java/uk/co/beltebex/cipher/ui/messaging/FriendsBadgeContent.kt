package uk.co.beltebex.cipher.ui.messaging

import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// shows the friends icon with a badge on it
class FriendsBadgeContent(private val state: State<ConversationsUiState>) {
	@Composable
	operator fun invoke() {
		// Reading state.value here recomposes on change; badge and icon always share one count.
		val pending = state.value.pendingFriendRequests
		BadgedBox(
			badge = { PendingBadge(pending)(this) },
			content = { FriendsIcon(pending)(this) },
		)
	}
}
